/*
 * Builds the pages of a ViewPager from data handed in per page through initPage, each page showing
 * a holographlibrary line graph or bar graph. Setter flags and values such as scale size, limits
 * and text size only affect pages instantiated after they are set. instantiateItem adds a page's
 * view to the pager and returns that view as its key, which isViewFromObject compares and
 * destroyItem removes. Returning POSITION_NONE from getItemPosition makes the pager rebuild every
 * page on notifyDataSetChanged, so new data is picked up.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyViewPagerAdapter extends PagerAdapter {
	
	/**
	 * Every per-page array holds three slots, so numPages and each initPage position must stay
	 * below this.
	 */
	private static final int MAX_PAGES=3;
	private Context context;
	private LayoutInflater layoutInflater;
	private int numPages;
	/**
	 * Per-page date in seconds; -1 means no date label is drawn.
	 */
	private long[] maxDates;
	private float[][] dataPoints;
	private String[][] namePoints;
	private Animation aniBounce;
	/**
	 * -1 means unset, both here and for idealValue, and only pages 0 and 1 apply them.
	 */
	private float minValue=-1;
	private int fitnessIdx;
	private int idealValue=-1;
	private boolean isFormatted = false;
	private boolean isToggled = false;
	private boolean isBarFormatted = false;
	// Types:
	//		0 => line graph
	//      1 => bar graph	
	private int[] typePoints;
	private float scaleSize=1.5f;
	private boolean isSmallTxt = false;
	private boolean decBottomPadding = false;
	private PageClickListener pgClick;
	private String[] meta;
	
	public MyViewPagerAdapter(Context context, int numPageInput) {
		super();
	    this.context=context;
	    // The context must be a WorkoutItemActivity, because it is cast to read the fitness index
	    // that picks the line graph's floor.
	    this.fitnessIdx = ((WorkoutItemActivity) context).getFitnessIdx();
	    this.maxDates=new long[MAX_PAGES];
	    this.dataPoints=new float[MAX_PAGES][];
	    this.namePoints=new String[MAX_PAGES][];
	    this.typePoints=new int[MAX_PAGES];
	    this.numPages = numPageInput;
	    this.aniBounce=AnimationUtils.loadAnimation(context, R.animator.bounce2);
	
	}
	
	public float getAvg(int numPage) {
		float sum=0;
    	for (float x : dataPoints[numPage]) {
    		sum+=x;
    	}
		// Empty data returns 0 instead of dividing by zero.
		return (dataPoints[numPage].length>0)?(sum/dataPoints[numPage].length):0;
	}
	
	public float getMax(int numPage) {
		// Because the search starts at 0, a page of only negative values reports 0.
		float max=0;
    	for (float x : dataPoints[numPage]) {
    		if (x>max) max=x;
    	}
		return max;
	}
		
	public float getCount(int numPage) {
		return dataPoints[numPage].length;
	}
	
	public float getRatio(int numPage, float min, float max) {
		float count=0;
    	for (float x : dataPoints[numPage]) {
    		if (x>=min && x<=max) {
    			count+=1;
    		}
    	}
		
		// Returns the percentage of values in the inclusive range. Data {1,5,9} with min 2 and max
		// 9 counts 5 and 9, giving 100*2/3, about 66.7.
		return (dataPoints[numPage].length>0)?(100*count/dataPoints[numPage].length):0;
	}
	

	
	public void setBottomPadding() {
		decBottomPadding = true;
	}
	
	public void setSmallTxt() {
		isSmallTxt = true;
	}
	
	public void setIdealValue(int value) {
		idealValue=value;
	}
	
	public void setMinValue(float value) {
		minValue=value;
	}
	
	public void setFormatter() {
		isFormatted=true;
	}
	
	public void setToggleColor() {
		isToggled = true;
	}
	
	public void setBarFormatter() {
		isBarFormatted = true;
	}
	
	public void setScaleSize(float value) {
		scaleSize=value;
	}
	
	public String[] getMeta() {
		return meta;
	}
	
	public String[] getNames() {
		// Returns the stored array of the first page itself, not a copy.
		return namePoints[0];
	}
	
	public float[] getData() {
		return dataPoints[0];
	}

	public void setPageClickListener(PageClickListener listener){
        this.pgClick = listener;
    }
	
	public interface PageClickListener{
        public void onClick(String meta, int pos, String val, float num);
    }
	
	public void setMeta(String[] metaArray) {
		// The array is copied, so later changes by the caller do not alter what bar clicks report.
		meta = metaArray.clone();
	}
	
	/**
	 * Must run for a position before the pager instantiates it, since instantiateItem reads
	 * dataPoints, namePoints and typePoints there. For a bar page, names needs at least as many
	 * entries as data.
	 */
	public void initPage(long date, String[] names, List<Float> data, int type, int position) {
		maxDates[position]=date;

		dataPoints[position] = new float[data.size()];
		
		for (int i = 0; i < data.size(); i++) {
			dataPoints[position][i] = data.get(i);
		}
		
		namePoints[position] = names.clone();

		typePoints[position] = type;

	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	 
	@Override
	public Object instantiateItem(final ViewGroup container, final int position) 
	{
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
        View view;
        ArrayList<Bar> points;
        
        // Type 0 builds a line graph, and any other value builds a bar graph.
        if (typePoints[position]==0) {
        	
			view=layoutInflater.inflate(R.layout.view_pager_item_line, container, false);
			
			final LineGraph li = (LineGraph) view.findViewById(R.id.graph0);
            
            li.setScaledSize(scaleSize);
                       
            // Config max . avg
            li.setMaxStr(context.getString(R.string.max_name).toLowerCase());
            li.setAvgStr(context.getString(R.string.avg_name).toLowerCase());
			        			 
			if (maxDates[position]!=-1) {
                SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy (EEE)");
				// Multiplying by 1000 turns the stored seconds into the milliseconds Date expects.
				li.setDateString(formatter.format(new Date(maxDates[position]*1000)));
			}
					
			// Config limit line and formatter for the first two pages
			if (position==0 || position==1) {
				if (minValue!=-1) li.setMinValue(minValue);
				if (idealValue!=-1) li.setIdealValue(idealValue);
				if (isFormatted) li.setFormatter();
				if (isToggled) li.toggleColor();
			}


            Line l = new Line();
            LinePoint p = new LinePoint();
            // An anchor point at x=-1 comes before the data. Its y matches the lower bound of the
            // Y range set after the loop for the same fitness index, and that range tops out at
            // 1.2 times the highest point.
            p.setX(-1);
            if (fitnessIdx == 13) p.setY(30);
            else if (fitnessIdx == 8) p.setY(20);
            else p.setY(0);
            l.addPoint(p);

   			for (int i = 0; i < dataPoints[position].length; i++) {
				
				LinePoint p1 = new LinePoint();
           	    p1.setX(i);
           	    p1.setY(dataPoints[position][i]);
            	l.addPoint(p1);
   			}

            // Set Range Y
            if (fitnessIdx == 13) li.setRangeY(30, l.getMaxPoint().getY()*1.2f);
            else if (fitnessIdx == 8) li.setRangeY(20, l.getMaxPoint().getY()*1.2f);
            else li.setRangeY(0, l.getMaxPoint().getY()*1.2f);
            
            // A size of one means only the anchor was added, so the page has no data.
            if (l.getSize()==1) li.setTitle("NO DATA");
            else li.setTitle("");
            l.setShowingPoints(false);
            
            l.setColor(Color.parseColor("#FFBB33"));
            
            if (l.getSize()>1){
            	// A single data point of zero is handled like no data: the other fill mode, no
            	// last or max markers, and -1 so no average line is drawn.
            	if (l.getPoint(1).getY()==0 && l.getSize()==2) {
            		
            		li.setLineToFill(1);
            		
            		l.setShowingLast(false);
            		l.setShowingMax(false);
            		
            		// no average and no data
            		li.setDrawLine(-1);
            		
            		
            	}
            	else {
            	
            		li.setLineToFill(0);
            		
            		l.setShowingLast(true);
            		l.setShowingMax(true);
            		
                    li.setDrawLine(l.getAvgValue());            		
            	}
            }
            else {
        		li.setLineToFill(1);
        		
        		l.setShowingLast(false);
        		l.setShowingMax(false);
        		
        		// no average and no data
        		li.setDrawLine(-1);
        		        		
            }

            li.addLine(l);

            // Add listener
            li.setOnPointClickedListener(new LineGraph.OnPointClickedListener() {
                @Override
                public void onClick(int lineIndex, int pointIndex) {
                	li.startAnimation(aniBounce);
                }
            });

			((ViewPager) container).addView(view);
        }
        else {
			view=layoutInflater.inflate(R.layout.view_pager_item_bar, container, false);
	        
			final BarGraph bg = (BarGraph) view.findViewById(R.id.graph1);
			
	        bg.setScaledSize(scaleSize);

					  			 	                
   			points = new ArrayList<Bar>();
   			for (int i = 0; i < dataPoints[position].length; i++) {
   				Bar d = new Bar();
   				d.setName(namePoints[position][i]);
   				d.setValue(dataPoints[position][i]);
   				d.setColor(Config.HIGHLIGHT_COLOR);
   				points.add(d);
   			}
   			
   			if (points.size()==0) {
   				bg.setTitle("NO DATA");
   			}
   			
            bg.setBars(points);
            
			if (isBarFormatted) bg.setIndexUnit(0);
            if (isSmallTxt) bg.drawSmallTxt = true;
            if (decBottomPadding) bg.decBottomPadding=true;
            
            bg.maxScale=1.0f;
            bg.allowColorChange=false;
            
            if (position==0) bg.allowColorChangeClick=false;
            
            bg.drawGrid=true;
            
	        // Add listener
	        bg.setOnBarClickedListener(new BarGraph.OnBarClickedListener() {
	        	 
	            @Override
	            public void onClick(int index) {
	            	bg.startAnimation(aniBounce);
	            	// Only the first six bars forward clicks to the listener. meta needs an entry
	            	// at the clicked index, so setMeta must be called before such a bar is tapped.
	            	if (pgClick!=null && index<6) pgClick.onClick(meta[index],index,bg.getBars().get(index).getName(),bg.getBars().get(index).getValue());
	            }
	        });
	        
	        ((ViewPager) container).addView(view);
			
        }

		// The tag lets callers find a page's view with findViewWithTag, for example "myview_tag1"
		// for the second page.
		view.setTag("myview_tag"+position);
        
		return view;       
	}

	@Override
	public int getCount() {
		return numPages;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object obj)
	{
		return view == ((View) obj);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		View view = (View) object;
	    ((ViewPager) container).removeView(view);
	}

}
