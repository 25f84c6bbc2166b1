/*
 * Lets the user draw on a MyDrawingView and, on OK, stretches the drawing over a white 320 by 480
 * bitmap kept in the static finalImg, then returns RESULT_OK and closes. The result intent carries
 * no extras, so the image reaches other code only through that static field, which outlives this
 * activity. The clear button resets only the drawing view and leaves finalImg as it was.
 */
package project.gynoculart2d.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import project.gynoculart2d.com.others.CustomControls.MyDrawingView;

    public class MyDrawView_Activity extends Activity
    {
        /**
         * Set on each OK: the composite when the view's ImageDrawn flag is true, otherwise null.
         */
        static Bitmap finalImg;
        MyDrawingView myDrawView;
        ImageView _img_savedSign;
        /**
         * Created anew on each OK press; clearCanvas draws on the latest one.
         */
        Canvas outputCanvas ;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_my_draw_view);


            myDrawView = (MyDrawingView) findViewById(R.id.draw);
            Button okBtn=(Button)findViewById(R.id.button1);
            _img_savedSign=(ImageView) findViewById(R.id.img_savedSign);

                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If getBitmap returns null, bitmap.getWidth throws, the
                        // NullPointerException is only printed and the activity stays open.
                        try {
                            final Bitmap bitmap=myDrawView.getBitmap();

                            // Fixed output size whatever the drawing's size; for example a 640 by
                            // 960 drawing is scaled to half in each direction.
                            Bitmap outputBitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
                            Paint paint=new Paint();
                            paint.setColor(Color.WHITE);

                            outputCanvas=new Canvas(outputBitmap);
                            // A new ARGB_8888 bitmap starts fully transparent, so it is filled
                            // white first and transparent parts of the drawing show white.
                            outputCanvas.drawRect(new Rect(0,0,320,480), paint);

                            outputCanvas.drawBitmap(bitmap,new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                                    new Rect(0,0,outputBitmap.getWidth(), outputBitmap.getHeight()), null);
                            if(myDrawView.ImageDrawn){
                                finalImg = outputBitmap;
                            }else{
                                finalImg = null;
                            }


                            try {
                                Intent intent = new Intent();
                                // When this activity runs inside a parent activity, the result is
                                // set on the parent instead.
                                if(getParent() == null) {
                                    setResult(RESULT_OK, intent);
                                }
                                else
                                {
                                    getParent().setResult(RESULT_OK, intent);
                                }
                                finish();
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            MyDrawView_Activity.this.finish();
                        } catch(NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });


            Button btnClearCanvas = (Button)findViewById(R.id.btn_clear);
            btnClearCanvas.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the drawing is erased; finalImg still holds the image from the last OK.
                    myDrawView.clear();
                }
            });

        }

        /**
         * Erases the composite canvas to transparent; "outputCanvas" is only created on OK, so this throws
         * NullPointerException before that point.
         */
        public void clearCanvas()
        {
            outputCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        }
    }
