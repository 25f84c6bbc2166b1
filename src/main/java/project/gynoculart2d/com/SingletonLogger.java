/*
 * Lazily hands out the root java.util.logging logger, with a FileHandler added that appends to
 * gynocularlog.txt in a gynocular folder on external storage.
 */
package project.gynoculart2d.com;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class SingletonLogger {
    private static Logger logger;
    /**
     * Computed once when the class loads; FileHandler does not create the gynocular folder, so
     * initLogger does.
     */
    private static String logFileName =  Environment.getExternalStorageDirectory().getPath()+"/gynocular/"+ "gynocularlog.txt";

    private static void initLogger(){
        // logger is assigned before the handler is added. If the file cannot be opened, the root
        // logger is still returned without a file handler, and no later call tries again.
        if (logger == null){
            //Get the root logger
            logger = Logger.getLogger("");

            try{
                new File(logFileName).getParentFile().mkdirs();
                // The true argument opens the file in append mode, so earlier log entries are kept
                // across runs.
                FileHandler fileHandler = new FileHandler(logFileName,true);
                logger.addHandler(fileHandler);
            }
            catch (IOException ioe){
                ioe.printStackTrace();
            }
        }
    }

    public static Logger exceptionLogger(){
        if (logger == null){
            initLogger();
        }
        return logger;
    }
}
