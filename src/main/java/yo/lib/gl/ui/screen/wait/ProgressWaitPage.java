/*
 * A waiting page that shows a location title, the current temperature and weather icon, a label
 * for the screen's task and a progress bar for it. The constructor builds the display tree once.
 * doAttach enables the moment model and subscribes to model, location and task signals, and
 * doDetach undoes this. doTaskChange moves the task listeners when WaitScreen swaps tasks. Each
 * reflect or update method copies model state into a label or icon and calls invalidate so that
 * doLayout stacks the visible items again. setLocationId is the entry point that drives the title
 * and the weather.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.ProgressIndicator;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.locale.Platform;
import rs.lib.display.text.TextLabel;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TextureRegion;
import rs.lib.task.Task;
import rs.lib.util.Utils;

import yo.lib.gl.GlThread;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

public class ProgressWaitPage extends WaitScreenPage {
    
    /**
     * Created on the manager passed to the constructor; its id changes only through setLocationId,
     * and doDispose disposes it.
     */
    private Location myLocation;
	/**
	 * Supplies weather and night state for myLocation; it is enabled only between doAttach and
	 * doDetach.
	 */
	private MomentModel myMomentModel;
	private TextLabel myTitleTxt;

	private TextLabel myTemperatureTxt;
	private WeatherIcon myWeatherIcon;
	private TextLabel myYoWindowTxt;
	private TextLabel myTaskLabelTxt;
	private ProgressIndicator myProgressIndicator;
	
	/**
	 * Registered in doAttach and removed in doDetach, so weather changes reach the page only while
	 * it is attached.
	 */
	private EventListener onMomentModelChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			
			reflectWeather();
			
		}
	};
	

	/**
	 * Holds the temperature label and the weather icon, so doLayout can hide both with one
	 * visibility switch.
	 */
	private DisplayObjectContainer myWeatherContainer;

	/**
	 * Id last passed to setLocationId; while it is null, the title shows defaultMessage and the
	 * weather is cleared.
	 */
	private String myLocationId;
	/**
	 * Passed through Platform.translate before it is shown as the title.
	 */
	public String defaultMessage = "";

	
	public ProgressWaitPage(WaitScreen screen, LocationManager manager) {
		super(screen);
		myLocation = new Location(manager, "progressWaitPage");
		myMomentModel = new MomentModel(myLocation, "WaitScreen");
		
        TextLabel titleTxt = new TextLabel(screen.mediumFontStyle);
        // Title text wraps at 250 density-scaled units.
        titleTxt.setMaxWidth(DeviceMetrics.density * 250);
        myTitleTxt = titleTxt;
        this.addChild(myTitleTxt);
        
        
        myWeatherContainer = new DisplayObjectContainer();
        this.addChild(myWeatherContainer);
        
        TextLabel temperatureTxt = new TextLabel(screen.temperatureFontStyle);
        temperatureTxt.setText("?");
        myTemperatureTxt = temperatureTxt;
        myWeatherContainer.addChild(myTemperatureTxt);
		
        SpriteTree spriteTree = GlThread.getInstance().spriteTree;
        
        TextLabel yoWindowTxt = new TextLabel(screen.mediumFontStyle);
        yoWindowTxt.setText(Platform.translate("YoWindow Weather"));
		
        yoWindowTxt.setAlpha(0.7f);
        this.addChild(yoWindowTxt);
        myYoWindowTxt = yoWindowTxt;
        
        
        myTaskLabelTxt = new TextLabel(screen.mediumFontStyle);
        myTaskLabelTxt.setAlpha(0.7f);
        this.addChild(myTaskLabelTxt);


		myProgressIndicator = new ProgressIndicator();
		myProgressIndicator.setBackgroundColor(0x498CC9);
		myProgressIndicator.setFillColor(0x1F5D94);
		myProgressIndicator.setProgress(0);
        this.addChild(myProgressIndicator);
		
		this.setInteractive(true);

		// Sets the initial label: "Loading..." unless the screen already has a task with a
		// non-null label.
		reflectTaskLabel();
		
	}
    
    @Override
    protected void doDispose() {
    	
    	// Disposes the model, which was built on myLocation, before the location itself.
    	myMomentModel.dispose();
    	myMomentModel = null;
    	
    	myLocation.dispose();
    	myLocation = null;
    	
    	super.doDispose();
    }

    @Override
	protected void doAttach() {
		
    	invalidate();

    	myMomentModel.setEnabled(true);
    	myMomentModel.onChange.add(onMomentModelChange);

    	myLocation.onChange.add(onLocationChange);
		
		// Both listeners added here are moved to the new task on a task change; the label one only
		// while the page is attached, as its layout needs the stage.
		if(myScreen.getTask() != null){
			
			myScreen.getTask().onProgressSignal.add(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.add(onTaskLabelChange);
		}
		
		// Refreshes everything, because changes made while detached had no listeners to report
		// them.
		reflectTaskProgress(); 
		updateTitle();
		reflectWeather();
	}

	@Override
	protected void doDetach() {

    	myMomentModel.onChange.remove(onMomentModelChange);
    	myLocation.onChange.remove(onLocationChange);

    	// Switched off only after its change listener has been removed.
    	myMomentModel.setEnabled(false);
		
		if(myScreen.getTask() != null){
			myScreen.getTask().onProgressSignal.remove(onTaskProgress);
			myScreen.getTask().onLabelChangeSignal.remove(onTaskLabelChange);
		}
		
	}

	/**
	 * Runs through WaitScreen.setTask; the progress listener follows the new task even while
	 * detached, and the label listener follows it only while attached.
	 */
	@Override
    protected void doTaskChange(Task task, Task oldTask) {
		
		if(oldTask != null)oldTask.onProgressSignal.remove(onTaskProgress);
		if(oldTask != null)oldTask.onLabelChangeSignal.remove(onTaskLabelChange);
		if(task != null)task.onProgressSignal.add(onTaskProgress);
		if(task != null && isAttached())task.onLabelChangeSignal.add(onTaskLabelChange);
		reflectTaskProgress();
		reflectTaskLabel();
		this.invalidate();
	}
	
	private EventListener onTaskProgress = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			reflectTaskProgress();
		}
	};
	
	/**
	 * A new label changes the text width, so the label is centred again without a full layout.
	 */
	private EventListener onTaskLabelChange = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			reflectTaskLabel();
			layoutTaskLabel();
		}
	};


	private EventListener onLocationChange = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			updateTitle();
		}
	};

	/**
	 * Hides the bar when there is no task or the total is zero, which also keeps the division from
	 * running with a zero divisor. Units above the total are logged and clamped. Example: 30 of
	 * 120 units gives 0.25 and setPercent(25).
	 */
	private void reflectTaskProgress() {
		
		Task task = myScreen.getTask();
		boolean visible = (task != null) && (task.getTotalUnits() != 0);;
		
		myProgressIndicator.setVisible(visible);
		
		if(!visible){
			return;
			
		}
		
		float units = task.getUnits();
		if(units>task.getTotalUnits()){
			Logger.logSevere("units > totalUnits, units=" + units + ", totalUnits=" + task.getTotalUnits() + ", task=" + task);
			units = task.getTotalUnits();
		}
		
    	float progress = units/task.getTotalUnits();
		
		myProgressIndicator.setPercent(100*progress);
		
	}


	@Override
    protected void doLayout() {
		
		float density = stage.getScaleInfo().scale;
		
		
    	float padding = 8 * density;
		

		
		TextLabel titleTxt = myTitleTxt;
		titleTxt.setX((float)Math.floor(myWidth/2 - titleTxt.getTextWidth()/2));
		// Places the title above the vertical centre by its own height, the padding and 64 density
		// units, but never above the padding. Example: height 800, density 2, title height 40
		// gives 400-40-16-128 = 216.
		float top = Math.max(padding, getHeight()/2 - titleTxt.getTextHeight() - padding - 64 * density);
		titleTxt.setY((float)Math.floor(top));
		top += titleTxt.getTextHeight();
		
		
		
		// Weather is hidden only on phones that are not in full screen.
		boolean wv = !DeviceMetrics.isPhone || stage.isFullScreen();
		myWeatherContainer.setVisible(wv);
		
        if(myWeatherContainer.isVisible()){
        	
        	TextLabel temperatureTxt = myTemperatureTxt;
        	
        	// An empty text is skipped so that it takes no space; reflectWeather empties it when
        	// there is no location id.
        	if(temperatureTxt.getText() != null && !temperatureTxt.getText().equals("")){
        		temperatureTxt.setX((float)Math.floor(myWidth/2 - temperatureTxt.getTextWidth()/2));
        		top += padding;
        		temperatureTxt.setY((float)Math.floor(top));
        		top += temperatureTxt.getTextHeight();
        	}

        	if(myWeatherIcon != null && myWeatherIcon.isVisible()){
        		// Centred by the icon's width times the 1.5 scale set below.
        		myWeatherIcon.setX((float)Math.floor(myWidth/2 - myWeatherIcon.getWidth() * 1.5f/2));
        		top += padding;
        		myWeatherIcon.setY((float)Math.floor(top));
        		myWeatherIcon.setScaleX(1.5f);
        		myWeatherIcon.setScaleY(1.5f);
        		top += myWeatherIcon.getHeight();
        	}
        }

        
		// The lower block is built upward from the bottom: the bar sits 15 density units above the
		// bottom edge, spans half the width from the quarter mark, and is padding high. Example:
		// 600x800 at density 2 gives the bar at (150, 770) with size 300x16.
		ProgressIndicator progressIndicator = myProgressIndicator;
		float progressWidth = getWidth()/2;
		top = myHeight - 15 * density;
		float left = getWidth()/4;
		progressIndicator.setX(left);
		progressIndicator.setY(top);
		progressIndicator.setSize(progressWidth, padding);

		// The task label sits one padding above the bar, and the branding label sits one padding
		// above that.
		TextLabel taskLabelTxt = myTaskLabelTxt;
		top -= taskLabelTxt.getTextHeight() + padding;
		taskLabelTxt.setX((float)Math.floor(myWidth/2 - taskLabelTxt.getTextWidth()/2));
		taskLabelTxt.setY((float)Math.floor(top));

		TextLabel yoWindowTxt = myYoWindowTxt;
		top -= yoWindowTxt.getTextHeight() + padding;
		yoWindowTxt.setX((float)Math.floor(myWidth/2 - yoWindowTxt.getTextWidth()/2));
		yoWindowTxt.setY((float)Math.floor(top));

    }

	/**
	 * Repeats doLayout's placement of the task label alone; 8 * density equals doLayout's padding,
	 * so both positions agree.
	 */
	private void layoutTaskLabel(){
		float density = stage.getScaleInfo().scale;
		TextLabel l = myTaskLabelTxt;
		float x = (float)Math.floor(getWidth()/2 - l.getTextWidth()/2);
		float y = (float)Math.floor(myProgressIndicator.getY() - 8 * density - l.getTextHeight());
		l.setX(x);
		l.setY(y);
	}
	
	/**
	 * Falls back to the translated "Loading" plus "..." when there is no task or its label is
	 * null.
	 */
	private void reflectTaskLabel(){
		String defaultLabel = Platform.translate("Loading") + "...";
		String label = defaultLabel;
		Task task = myScreen.getTask();
		if(task != null){
			String s = task.getLabel();
			if(s != null){
				label = s;
			}
		}
		
		TextLabel label_text = myTaskLabelTxt;
		label_text.setText(label);
	}
	
	
	private void updateTitle(){
		
		// The title comes from the LocationInfo of the resolved id, not from the raw id.
		LocationInfo info = LocationInfoCollection.geti().get(myLocation.getResolvedId());

		if(myLocationId == null || info == null){
			myTitleTxt.setText(Platform.translate(defaultMessage));
			return;
		}
		
		String s = info.formatTitleWithSubtitle();
		
		// Without a fixed home id on the manager, the title is left blank even when info exists.
		if(myLocation.getManager().getFixedHomeId() == null){
			s = "";
		}
		
		myTitleTxt.setText(s);
		
	}
	
	private void reflectWeather(){
		
		// Without a location id, the temperature is emptied and the icon is hidden, which
		// collapses the weather block in doLayout.
		if(myLocationId == null){
			
			myTemperatureTxt.setText("");
			
			if(myWeatherIcon != null)myWeatherIcon.setVisible(false);

			this.invalidate();
			
			return;
		}
		
		// A value counts only if the temperature is not NaN and the weather has not expired; the
		// label and the icon are both hidden otherwise.
		boolean valueAvailable = !Float.isNaN( myMomentModel.weather.temperature.getValue() ) && !myMomentModel.weather.isExpired();
		
		myTemperatureTxt.setVisible(valueAvailable);
		
		if(valueAvailable){
			myTemperatureTxt.setText(" " +  WeatherUtil.formatTemperature(myMomentModel.weather, false));
		}

		// The icon is created on first use from the "weather_icons_large" regions and is kept
		// after that.
		if(myWeatherIcon == null){
			
	        SpriteTree spriteTree = GlThread.getInstance().spriteTree;
	        TextureRegion[] region = spriteTree.getTextureRegions("weather_icons_large");
			myWeatherIcon = new WeatherIcon(region);
			myWeatherContainer.addChild(myWeatherIcon);
		}

		myWeatherIcon.setVisible(valueAvailable);
		
		if(valueAvailable){
			myWeatherIcon.selectWeather(myMomentModel.weather, myMomentModel.isNight());
		}
		
		this.invalidate();
	}
	
	/**
	 * Ignores a repeated id. A null id leaves myLocation's id unchanged but clears the title and
	 * the weather.
	 */
	public void setLocationId(String v){
		
		if(Utils.equal(myLocationId, v))return;
		
		myLocationId = v;
		if(myLocation != null && v != null){
			myLocation.setId(v);
		}
		updateTitle();
		reflectWeather();
	}

}
