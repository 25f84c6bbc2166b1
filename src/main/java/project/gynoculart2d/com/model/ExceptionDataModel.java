package project.gynoculart2d.com.model;

// One row of the SQLite table LOGDATA.
public class ExceptionDataModel {
    public String Logdate;
    public String TimeZone;
    public String ErrorMessage;
    /**
     * LogDataExportIntent passes this row key to deleteLogData once a row is sent.
     */
    public int errorID;
}
