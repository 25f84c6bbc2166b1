/*
 * Feeds a dropdown or list with one row per entry of two parallel string arrays: resultText gives
 * each row's visible text, and resultTag is stored as that TextView's tag so a caller can read the
 * value back from the chosen row. The row count comes from resultTag, so resultText must be at
 * least as long. Each getView call inflates a new drodownrow layout and applies the dinold.ttf
 * font from assets.
 */
package project.gynoculart2d.com.adapter.DropDownAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import project.gynoculart2d.com.R;

public class DropDownAdapter extends BaseAdapter
{
	private LayoutInflater inflater = null;
	public DropDownAdapter(Activity context, String[] resultTag, String[] resultText)
	{
		this.resultTag = resultTag;
		this.resultText = resultText;
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	Context context;
	String	resultTag[];
	String resultText[];
	public class Holder
	{
		TextView tv;
	}
	
	@Override
	public int getCount()
	{
		return resultTag.length;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, boxed as an Integer, and not the text or tag at that
		// position.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder h = new Holder();
		View rowView = null;
		
		{
			rowView = inflater.inflate(R.layout.drodownrow, null);
			h.tv = (TextView)rowView.findViewById(R.id.textView1);
			h.tv.setText(resultText[position]);					
			h.tv.setTag(resultTag[position]);
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/dinold.ttf");
			// set the ttf to textview
			h.tv.setTypeface(font);
			h.tv.setText(resultText[position]);					
			h.tv.setTag(resultTag[position]);
		}
		return rowView;
	}

}
