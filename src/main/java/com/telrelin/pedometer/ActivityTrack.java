package com.telrelin.pedometer;

import android.text.format.Time;
import android.util.Log;

import com.crittercism.app.Crittercism;

import java.util.ArrayList;

/**
 * Inputs {@link TrackPacket}, detects automatic activities
 * and houses all the relevant daily routines.
 *
 */
public class ActivityTrack {
	private static final String TAG = "ActivityTrack";
	
	private static final int MIN_NUMBER_OF_STEPS = 300;
	/**
	 * 12 half-minutes is 6 minutes.
	 */
	private static final int TIMEOUT_HALF_MINUTES = 12;
	/**
	 * 300000 ms.
	 */
	private static final int SHORTEST_ALLOWED_BIKE_RIDE = 5 * 60 * 1000;
	
	private static final float LOW_THRESHOLD = 0.1f;
	private static final float HIGH_THRESHOLD = 20f;
	private static final float AVG_INTENSITY_BIKE= 33f;
	private static final float START_THRESHOLD_BIKE = 40f;
	private static final float STOP_THRESHOLD_BIKE = 40f;
	private static final float LOW_THRESHOLD_BIKE = 0.5f;
	private static final float HIGH_THRESHOLD_BIKE = 30f;
	
	private static final float LOW_THRESHOLD_REL_BIKE= 0.5f;
	private static final float HIGH_THRESHOLD_REL_BIKE= 2f;
	
	/**
	 * Per-minute rates. They are compared with halves, since deltas cover 30 s.
	 */
	private static final float RUN_SPM=140;
	private static final float BRISK_SPM=100;
	
	private enum ActState {UNKNOWN, PRE_ACTIVITY, ACTIVITY,DIP,POST_ACTIVITY}
	public enum State{PRE_ACTIVITY, ACTIVITY, POST_ACTIVITY}
	
	private State mState= State.PRE_ACTIVITY;
	private int mCurrentActivityStartNear;
	private ArrayList<PhysicalActivity> mActivityList;
	private ArrayList<TrackPacket> mInterpolatedList;
	private ArrayList<TrackPacket> mDeltaList;
	private boolean mActivityInProgress;
	private int recursionDepth;
	
	private boolean mCyclingInProgress=false;
	
	public int dailySteps;
	
	public ArrayList<TrackPacket> trackList;
	
	public boolean started;
	
	public ActivityTrack(){
		trackList= new ArrayList<TrackPacket>(0);
		mActivityList= new ArrayList<PhysicalActivity>(0);
		started=false;
	}
	
	/**
	 * @param startTimeMs
	 * 	Track start time
	 * @param dailySteps
	 * 	Total daily steps
	 * @param dailyDistance
	 * 	Total daily distance
	 * @param dailyCalories
	 * 	Total daily net calories
	 * @param dailyElevationGained
	 * 	Total daily elevation gained
	 * @param dailyGrossCalories
	 * 	Total daily gross calories
	 * @param dailyActiveTime
	 * 	Total daily active time
	 */
	public ActivityTrack(long startTimeMs, int dailySteps, int dailyDistance,int dailyCalories,int dailyGrossCalories, float dailyElevationGained, int dailyActiveTime){
		trackList= new ArrayList<TrackPacket>(0);
		// The nine zeros mean no detected confidences for the seed packet.
		TrackPacket packet= new TrackPacket(startTimeMs, dailySteps, dailyDistance,dailyCalories, dailyGrossCalories, dailyElevationGained,dailyActiveTime, new int[]{0,0,0,0,0,0,0,0,0}, false);
		trackList.add(packet);
		mActivityList= new ArrayList<PhysicalActivity>(0);
		started=false;
		this.dailySteps=dailySteps;
	}
	
	/**
	 * Creates a track from an existing packet list.
	 * @param list
	 * 	Track packets, must not be empty
	 */
	public ActivityTrack(ArrayList<TrackPacket> list){
		// Keeps the given list itself as trackList. An empty list throws on the line below.
		this.trackList=list;
		mActivityList= new ArrayList<PhysicalActivity>(0);
		dailySteps=list.get(list.size()-1).dailySteps;
		started=false;
	}
	
	public void start(){
		started=true;
	}
	
	/**
	 * Adds sample to track list
	 * @param time
	 *  Sample time (in ms since epoch)
	 * @param dailySteps
	 *  Total daily steps
	 * @param dailyDistance
	 *  Total daily distance
	 * @param dailyCalories
	 *  Total daily net calories
	 * @param dailyElevationGained
	 *  Total daily elevation gained
	 * @param dailyGrossCalories
	 *  Total daily gross calories
	 * @param dailyActiveTime
	 *  Total daily active time
	 */
	public void add(long time, int dailySteps, int dailyDistance,int dailyCalories, int dailyGrossCalories, float dailyElevationGained,int dailyActiveTime, int[] detectedConfidences){
		this.dailySteps=dailySteps;
		TrackPacket packet= new TrackPacket(time,dailySteps, dailyDistance, dailyCalories,dailyGrossCalories, dailyElevationGained, dailyActiveTime,detectedConfidences,false);
		trackList.add(packet);
	}
	
	/**
	 * Appends the packets of another track; timestamps are not checked.
	 * @param track
	 * 	ActivityTrack to be appended. 
	 */
	public void append(ActivityTrack track){
		for (int i=0;i<=track.size()-1;i++){
			// Adds the same packet objects as the other track, not copies.
			trackList.add(track.trackList.get(i));
		}
	}
	
	/**
	 * @param oldest
	 * 	Everything at or before this time is removed
	 */
	public void trim(long oldest){
		int counter=0;
		// Going backwards keeps removals from shifting the indices still to be visited.
		for (int i=trackList.size()-1;i>=0;i--){
			if (trackList.get(i).timeMs<=oldest){
				trackList.remove(i);
				counter++;
			}
		}
	}
	
	/**
	 * Adds sample to track list only if last packet in the list was
	 * added at least 30s ago. 
	 * @param time
	 *  Sample time (in ms since epoch)
	 * @param dailySteps
	 *  Total daily steps
	 * @param dailyDistance
	 *  Total daily distance
	 * @param dailyCalories
	 *  Total daily net calories
	 * @param dailyElevationGained
	 *  Total daily elevation gained
	 * @param dailyGrossCalories
	 *  Total daily gross calories
	 * @param dailyActiveTime
	 *  Total daily active time
	 */
	public void update(long time, int dailySteps, int dailyDistance,int dailyCalories, int dailyGrossCalories, float dailyElevationGained,int dailyActiveTime, int[] detectedConfidences){
		Time last= new Time();
		if (trackList.size()>=1){
			last.set(trackList.get(trackList.size()-1).timeMs);
			Time this_time= new Time();
			this_time.set(time);
			// A sample arriving less than 30000 ms after the last stored one is dropped, not
			// merged.
			if (this_time.toMillis(false)-last.toMillis(false)>=30000){
				add(time,dailySteps, dailyDistance,dailyCalories, dailyGrossCalories, dailyElevationGained, dailyActiveTime, detectedConfidences);
			}
		}else{
			add(time,dailySteps, dailyDistance,dailyCalories, dailyGrossCalories, dailyElevationGained, dailyActiveTime, detectedConfidences);
		}
	}
	
	public int size(){
		return trackList!=null?trackList.size():0;
	}
	
	public State getCurrentState(){
		return mState;
	}
	
	public boolean bicyclingInProgress(){
		return this.mCyclingInProgress;
	}
	
	public int getCurrentActivitySteps(){
		// Sums the deltas from the last getActivities call. Returns 0 when no activity is in
		// progress.
		int total=0;
		if (mActivityInProgress && mDeltaList!=null && mCurrentActivityStartNear<=mDeltaList.size()-1){
			for (int i=mCurrentActivityStartNear;i<=mDeltaList.size()-1;i++){
				total+=mDeltaList.get(i).dailySteps;
			}
		}
		return total;
	}

	/**
	 * Performs activity detection
	 * @return
	 * 	Activity List
	 */
	public ArrayList<PhysicalActivity> getActivities(){
		// Everything is rebuilt from trackList on each call. On-foot activities are added before
		// bicycle rides in the returned list.
		mActivityList= new ArrayList<PhysicalActivity>(0);
		mInterpolatedList= getInterpolatedList(trackList);
		mDeltaList= getDeltas(mInterpolatedList);
		float[] spm=getDeltaSteps(mDeltaList);
		
		float[] filteredSPM=lowpassFilter(spm);
		// Filtering twice gives a smoother curve, so the thresholds below are not crossed by
		// single noisy samples.
		filteredSPM=lowpassFilter(filteredSPM);
		// The on-foot pass gets the unfiltered deltas as well, for the edge and cadence checks.
		findOnFootActivities(spm,filteredSPM);
		
		float[] confidences=getBicyclingProbabilities(mDeltaList);
		float[] filteredConfidences=lowpassFilter(confidences);
		filteredConfidences=lowpassFilter(filteredConfidences);
		
		float[] relConfidences=getBikeFootRelConf(mDeltaList);
		float[] filteredRelConf=lowpassFilter(relConfidences);
		filteredRelConf=lowpassFilter(filteredRelConf);
		
		findBicycleRides(confidences,filteredConfidences,relConfidences,filteredRelConf);
		
		return mActivityList;
	}	
	
	/**
	 * Finds and logs all bicycle rides
	 * @param confidences
	 * 	Bicycling confidences per packet
	 * @param filteredConfidences
	 * 	Lowpass filtered bicycling confidences
	 * @param relConfidences
	 * 	Bicycle to foot confidence relations per packet
	 * @param filteredRelConf
	 * 	Lowpass filtered bicycle to foot confidence relations
	 */
	private void findBicycleRides(float[] confidences, float[] filteredConfidences, float[] relConfidences, float[] filteredRelConf){
		ActState state= ActState.UNKNOWN;
		int startNear=0;
		int potentialEndNear=0;
		int endNear=0;
		// Uses confidence index 1 from each packet and its ratio to index 2. A ride starts when
		// the filtered confidence is above 30 and the ratio above 2. It ends when either falls
		// below 0.5, or after a 6-minute dip below the start levels.
		if (filteredConfidences.length>=10){
			for (int i=1;i<=filteredConfidences.length-1;i++){
				switch(state){
				case UNKNOWN:
					if (filteredConfidences[i]<HIGH_THRESHOLD_BIKE)
						{
							state=ActState.PRE_ACTIVITY;
							this.mCyclingInProgress=false;
						}
					break;
				case PRE_ACTIVITY:
					if (filteredConfidences[i]>HIGH_THRESHOLD_BIKE && filteredRelConf[i]>HIGH_THRESHOLD_REL_BIKE){
						state=ActState.ACTIVITY;
						startNear=i;
						this.mCyclingInProgress=true;
					}
					break;
				case ACTIVITY:
					if ((filteredConfidences[i]<LOW_THRESHOLD_BIKE) || (filteredRelConf[i]<LOW_THRESHOLD_REL_BIKE)){
						state=ActState.POST_ACTIVITY;
						endNear=i;
						this.mCyclingInProgress=false;
						break;
					}
					if ((filteredConfidences[i]<HIGH_THRESHOLD_BIKE) || (filteredRelConf[i]<HIGH_THRESHOLD_REL_BIKE)){
						state=ActState.DIP;
						potentialEndNear=i;
						this.mCyclingInProgress=false;
					}break;
				case DIP:
					if (filteredConfidences[i]>HIGH_THRESHOLD_BIKE && filteredRelConf[i]>HIGH_THRESHOLD_REL_BIKE){
						state=ActState.ACTIVITY;
						potentialEndNear=0;
						this.mCyclingInProgress=true;
						break;
					}
					if (((filteredConfidences[i]<LOW_THRESHOLD_BIKE) || (filteredRelConf[i]<LOW_THRESHOLD_REL_BIKE)) || (i>=potentialEndNear+TIMEOUT_HALF_MINUTES)){
						state=ActState.POST_ACTIVITY;
						endNear=potentialEndNear;
						this.mCyclingInProgress=false;
					}
					break;
				case POST_ACTIVITY:
					if (endNear-startNear<4){
						state=ActState.UNKNOWN;
						startNear=0;potentialEndNear=0;endNear=0;
					}else{
						int tempStartNear=-1;
						int tempEndNear=0;
						for (int j=startNear-2;j<=startNear+2;j++){
							// The start edge needs a raw confidence above 40 together with a ratio
							// above 2. The end edge is the first raw confidence below 40 or ratio
							// below 0.5. If neither occurs, the end defaults to endNear+2.
							if (confidences[j]>START_THRESHOLD_BIKE && relConfidences[j]>HIGH_THRESHOLD_REL_BIKE){
								tempStartNear=j-1;
								break;
							}
						}
						for (int j=endNear-2;j<=endNear+2;j++){
							if (confidences[j]<STOP_THRESHOLD_BIKE || relConfidences[j]<LOW_THRESHOLD_REL_BIKE){
								tempEndNear=j;
								break;
							}
							tempEndNear=j;
						}
						
						if (tempStartNear<0 || tempEndNear<1){
							break;
						}
						
						startNear=tempStartNear;
						endNear=tempEndNear;
						
						int activity_type=PhysicalActivity.BICYCLE_RIDE;
						
						if (startNear-1<0) startNear=1;
						
						PhysicalActivity act= new PhysicalActivity(mInterpolatedList.get(startNear-1).timeMs,mInterpolatedList.get(endNear).timeMs);						
						act.automatic=true;
						
						Time time0= new Time();
						time0.set(mInterpolatedList.get(startNear-1).timeMs);
						Time time1= new Time();
						time1.set(mInterpolatedList.get(endNear).timeMs);
						
						if (time0.year==time1.year && time0.yearDay==time1.yearDay){
							act.steps=mInterpolatedList.get(endNear).dailySteps-mInterpolatedList.get(startNear-1).dailySteps;
							act.distance=mInterpolatedList.get(endNear).dailyDistance-mInterpolatedList.get(startNear-1).dailyDistance;
							act.net_calories=mInterpolatedList.get(endNear).dailyCalories-mInterpolatedList.get(startNear-1).dailyCalories;
							act.gross_calories=mInterpolatedList.get(endNear).dailyGrossCalories-mInterpolatedList.get(startNear-1).dailyGrossCalories;
							act.elevationGained=mInterpolatedList.get(endNear).dailyElevationgained-mInterpolatedList.get(startNear-1).dailyElevationgained;
							act.activity_code=activity_type;
						}else{
							//Activity crosses midnight: add the last totals of the start day
							Time tempTime= new Time(time0);
							
							int j=startNear;
							TrackPacket lastStartDayPacket= mInterpolatedList.get(startNear);

							while(tempTime.year==time0.year && tempTime.yearDay==time0.yearDay){
								lastStartDayPacket=mInterpolatedList.get(j);
								tempTime.set(mInterpolatedList.get(j+1).timeMs);
								j++;
							}
							
							act.steps=mInterpolatedList.get(endNear).dailySteps+lastStartDayPacket.dailySteps-mInterpolatedList.get(startNear-1).dailySteps;
							act.distance=mInterpolatedList.get(endNear).dailyDistance+lastStartDayPacket.dailyDistance-mInterpolatedList.get(startNear-1).dailyDistance;
							act.net_calories=mInterpolatedList.get(endNear).dailyCalories+lastStartDayPacket.dailyCalories-mInterpolatedList.get(startNear-1).dailyCalories;
							act.gross_calories=mInterpolatedList.get(endNear).dailyGrossCalories+lastStartDayPacket.dailyGrossCalories-mInterpolatedList.get(startNear-1).dailyGrossCalories;
							act.elevationGained=mInterpolatedList.get(endNear).dailyElevationgained+lastStartDayPacket.dailyElevationgained-mInterpolatedList.get(startNear-1).dailyElevationgained;
							act.activity_code=activity_type;
						}
						
						float avgIntensity=0;
						
						for (int k=startNear;k<=endNear;k++){
							avgIntensity=avgIntensity+confidences[k];
						}
						
						// The mean raw confidence must exceed 33. The sum over startNear..endNear
						// is divided by endNear-startNear. The ride must also last at least 5
						// minutes (300000 ms).
						if (avgIntensity/(endNear-startNear)>AVG_INTENSITY_BIKE){
							if (mInterpolatedList.get(endNear-1).timeMs-mInterpolatedList.get(startNear-1).timeMs>=SHORTEST_ALLOWED_BIKE_RIDE){
								mActivityList.add(act);
							}							
						}
						
						state=ActState.UNKNOWN;
						startNear=0;potentialEndNear=0;endNear=0;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Finds and logs all exercises performed
	 * @param deltaVector
	 * 	Steps per packet
	 * @param filteredVector
	 * 	Lowpass filtered steps per packet
	 */
	private void findOnFootActivities(float[] deltaVector, float[] filteredVector){	
		ActState state= ActState.UNKNOWN;
		int startNear=0;
		int potentialEndNear=0;
		int endNear=0;
		// Works on steps per 30 s. An activity starts above 20 (40 spm) and ends below 0.1. It
		// also ends after 12 half-minutes (6 min) below 20 without coming back above it.
		if (filteredVector.length>=10){
			State currentState=mState;
			for (int i=1;i<=filteredVector.length-1;i++){
				switch (state){
				case UNKNOWN:
					if (filteredVector[i]<HIGH_THRESHOLD){
						currentState=State.PRE_ACTIVITY;
						state=ActState.PRE_ACTIVITY;
					}
					break;
				case PRE_ACTIVITY:
					if (filteredVector[i]>HIGH_THRESHOLD){
						startNear=i;
						// getCurrentActivitySteps uses this index while mActivityInProgress stays
						// true.
						mCurrentActivityStartNear=i;
						mActivityInProgress=true;
						currentState=State.ACTIVITY;
						state=ActState.ACTIVITY;
					}
					break;
				case ACTIVITY:
					if (filteredVector[i]<LOW_THRESHOLD){
						mActivityInProgress=false;
						endNear=i;
						state=ActState.POST_ACTIVITY;
						break;
					}
					if (filteredVector[i]<HIGH_THRESHOLD){
						potentialEndNear=i;
						state=ActState.DIP;
					}
					break;
				case DIP:
					if (filteredVector[i]>HIGH_THRESHOLD){
						potentialEndNear=0;
						state=ActState.ACTIVITY;
						break;
					}
					if ((filteredVector[i]<LOW_THRESHOLD) || (i>=potentialEndNear+TIMEOUT_HALF_MINUTES)){
						mActivityInProgress=false;
						endNear=potentialEndNear;
						state=ActState.POST_ACTIVITY;
					}
					break;
				case POST_ACTIVITY:
					// Candidates spanning fewer than 4 samples (under 2 minutes) are thrown away.
					if (endNear-startNear<4){ //not enough periods to be an activity
						state=ActState.UNKNOWN;
						startNear=0;potentialEndNear=0;endNear=0;
					}else{
						int tempStartNear=-1;
						int tempEndNear=0;
						// The edges are moved using raw deltas within ±2 samples of the filtered
						// edge. The start goes one sample before the first raw delta above
						// threshold, because delta j covers packets j-1..j.
						for (int j=startNear-2;j<=startNear+2;j++){
							if (deltaVector[j]>HIGH_THRESHOLD){
								tempStartNear=j-1;
								break;
							}
						}
						for (int j=endNear-2;j<=endNear+2;j++){
							if (deltaVector[j]<HIGH_THRESHOLD){
								tempEndNear=j;
								break;
							}
						}
						
						// If no raw delta in the end window falls below threshold, tempEndNear
						// stays 0 and the candidate is dropped here. A start of -1, also when no
						// raw delta in the start window rises above threshold, is dropped as well.
						if (tempStartNear<0 || tempEndNear<1){
							currentState=State.POST_ACTIVITY;
							startNear=0;potentialEndNear=0;endNear=0;
							state=ActState.UNKNOWN;
							break;
						}
							
							startNear=tempStartNear;
							endNear=tempEndNear;
							
							currentState=State.POST_ACTIVITY;
							int activity_type;
							
							int n_total=0;
							int n_brisk=0;
							int n_run=0;
							
							//deltas are steps per 30s, so half of the per minute rates
							for (int j=startNear;j<=endNear;j++){
								n_total++;
								if (deltaVector[j]>RUN_SPM/2) {n_brisk++; n_run++; }
								else if (deltaVector[j]>BRISK_SPM/2) n_brisk++;
							}
							
							// Example: with 10 samples and 4 above 70 steps, 4 >= 0.4*10 gives
							// RUN.
							if (n_run>=0.4f*n_total) activity_type= PhysicalActivity.RUN;
							else{
								if (n_brisk>=0.4f*n_total) activity_type= PhysicalActivity.BRISK_WALK;
								else activity_type= PhysicalActivity.WALK;
							}
							
							// This keeps startNear-1 a valid index for the start packet.
							if (startNear-1<0) startNear=1;
							
							//Create record of an activity and add it to a list
							PhysicalActivity act= new PhysicalActivity(mInterpolatedList.get(startNear-1).timeMs,mInterpolatedList.get(endNear).timeMs);
							act.automatic=true;
							
							Time time0= new Time();
							time0.set(mInterpolatedList.get(startNear-1).timeMs);
							Time time1= new Time();
							time1.set(mInterpolatedList.get(endNear).timeMs);
							
							if (time0.year==time1.year && time0.yearDay==time1.yearDay){
								act.steps=mInterpolatedList.get(endNear).dailySteps-mInterpolatedList.get(startNear-1).dailySteps;
								act.distance=mInterpolatedList.get(endNear).dailyDistance-mInterpolatedList.get(startNear-1).dailyDistance;
								act.net_calories=mInterpolatedList.get(endNear).dailyCalories-mInterpolatedList.get(startNear-1).dailyCalories;
								act.gross_calories=mInterpolatedList.get(endNear).dailyGrossCalories-mInterpolatedList.get(startNear-1).dailyGrossCalories;
								act.elevationGained=mInterpolatedList.get(endNear).dailyElevationgained-mInterpolatedList.get(startNear-1).dailyElevationgained;
								act.activity_code=activity_type;
							}else{
								//Activity crosses midnight: add the last totals of the start day
								Time tempTime= new Time(time0);
								
								int j=startNear;
								TrackPacket lastStartDayPacket= mInterpolatedList.get(startNear);

								// Walks forward to the last packet of the start day. Daily totals
								// reset at midnight, so activity = end total + last start-day
								// total - start total. Example: 300 + 9500 - 9000 = 800 steps.
								while(tempTime.year==time0.year && tempTime.yearDay==time0.yearDay){
									lastStartDayPacket=mInterpolatedList.get(j);
									tempTime.set(mInterpolatedList.get(j+1).timeMs);
									j++;
								}
								
								act.steps=mInterpolatedList.get(endNear).dailySteps+lastStartDayPacket.dailySteps-mInterpolatedList.get(startNear-1).dailySteps;
								act.distance=mInterpolatedList.get(endNear).dailyDistance+lastStartDayPacket.dailyDistance-mInterpolatedList.get(startNear-1).dailyDistance;
								act.net_calories=mInterpolatedList.get(endNear).dailyCalories+lastStartDayPacket.dailyCalories-mInterpolatedList.get(startNear-1).dailyCalories;
								act.gross_calories=mInterpolatedList.get(endNear).dailyGrossCalories+lastStartDayPacket.dailyGrossCalories-mInterpolatedList.get(startNear-1).dailyGrossCalories;
								act.elevationGained=mInterpolatedList.get(endNear).dailyElevationgained+lastStartDayPacket.dailyElevationgained-mInterpolatedList.get(startNear-1).dailyElevationgained;
								act.activity_code=activity_type;
							}
							//Check if activity passes minimal cadence and number of step criteria
							float avSPM = act.steps / ((mInterpolatedList.get(endNear).timeMs-act.startTimeMs)/60000f);
							
							if (avSPM>40f && act.steps>=MIN_NUMBER_OF_STEPS){
								mActivityList.add(act);
							}
							
							startNear=0;potentialEndNear=0;endNear=0;
						}
					state=ActState.UNKNOWN;
					break;
				default:
					break;
				}
			}
			// mState is only updated when the vector has at least 10 samples.
			mState=currentState;
		}
	}

	
	/**
	 * Detects exercise intervals from DeltaList
	 * @param deltaVector
	 * 	Steps per packet
	 * @return
	 * List of intervals
	 */
	private ArrayList<OnFootInterval> getIntervals(float[] deltaVector){
		int state=0; //0 - search for interval start, 1 - search for interval end, 2 - search for next interval start
		Log.d(TAG, "Searching for intervals");
		ArrayList<OnFootInterval> intervals= new ArrayList<OnFootInterval>(0);
		for (int i=0;i<=deltaVector.length-1;i++){
			switch(state){
			// An interval starts above 140 spm and continues while above 120. Each delta stands
			// for 30 s. Rest is only counted after the first interval.
			case 0: if (deltaVector[i]*2>140){
				intervals.add(new OnFootInterval());
				state=1;
				intervals.get(intervals.size()-1).activeSeconds=30;
				intervals.get(intervals.size()-1).steps+=deltaVector[i];
				Log.d(TAG, "Interval started, spm: "+deltaVector[i]*2);
			}
			break;
			case 1: if (deltaVector[i]*2>120){
				intervals.get(intervals.size()-1).activeSeconds+=30;
				intervals.get(intervals.size()-1).steps+=deltaVector[i];
			}else{
				state=2;
				intervals.get(intervals.size()-1).restSeconds=30;
				Log.d(TAG, "Interval ended "+intervals.get(intervals.size()-1).activeSeconds+ " seconds, steps: "+intervals.get(intervals.size()-1).steps);
			}
			break;
			case 2: 
				if (deltaVector[i]*2>140){
					intervals.add(new OnFootInterval());
					state=1;
					intervals.get(intervals.size()-1).activeSeconds=30;
					intervals.get(intervals.size()-1).steps+=deltaVector[i];
					Log.d(TAG, "Interval started");
				}else{
					if (intervals.size()>=1)
						intervals.get(intervals.size()-1).restSeconds+=30;
				}
				break;
			}
		}					
		Log.d(TAG,"Counted "+intervals.size()+" intervals");
		return intervals;
	}
	
	/**
	 * Make a list of track packets, each having values corresponding to differences between 30s packets.
	 * @return
	 * 	List of packets marked with difference info
	 */
	private ArrayList<TrackPacket> getDeltas(ArrayList<TrackPacket> list){
		ArrayList<TrackPacket> deltasList= new ArrayList<TrackPacket>(0);

		if (size()>1){
			// Element 0 is a zero packet so that delta index i lines up with interpolated index i,
			// where delta i is packet i minus packet i-1. In delta packets timeMs holds the
			// interval length, not a time.
			deltasList.add(new TrackPacket(list.get(0).timeMs-30000,0,0,0,0,0,0,new int[]{0,0,0,0,0,0,0,0,0},false));
			for (int i=1;i<=list.size()-1;i++){
				TrackPacket deltaPacket;
				// A negative step jump or one of 200 or more is replaced by fixed 30-step values.
				// Jumps of 150 to 199 are capped at 150. A normal 30 s interval is expected to
				// stay below these amounts.
				if (list.get(i).dailySteps-list.get(i-1).dailySteps<0 || list.get(i).dailySteps-list.get(i-1).dailySteps>=200){
					deltaPacket= new TrackPacket(list.get(i).timeMs-list.get(i-1).timeMs,30,23,2,2, 0, 6, new int[]{0,0,0,0,0,0,0,0,0},false);
				}else{
					if (list.get(i).dailySteps-list.get(i-1).dailySteps>=150){
						deltaPacket= new TrackPacket(list.get(i).timeMs-list.get(i-1).timeMs,150,113,10,10, 0, 30, new int[]{0,0,0,0,0,0,0,0,0},false);
					}else{
						deltaPacket= new TrackPacket(list.get(i).timeMs-list.get(i-1).timeMs,list.get(i).dailySteps-list.get(i-1).dailySteps,list.get(i).dailyDistance-list.get(i-1).dailyDistance,list.get(i).dailyCalories-list.get(i-1).dailyCalories,list.get(i).dailyGrossCalories-list.get(i-1).dailyGrossCalories,list.get(i).dailyElevationgained-list.get(i-1).dailyElevationgained,list.get(i).dailyActiveTime-list.get(i-1).dailyActiveTime, list.get(i).detectedConfidences,false);
					}
				}
				deltasList.add(deltaPacket);
			}
		}
		return deltasList;
	}
	
	/**
	 * @param deltasList
	 *  List of packets which contains deltas of track
	 * @return
	 *  Vector of steps per packet
	 */
	private float[] getDeltaSteps(ArrayList<TrackPacket> deltasList){
		float[] deltasVector=new float[deltasList.size()];
		for (int i=0;i<=deltasList.size()-1;i++){
	  		deltasVector[i]=deltasList.get(i).dailySteps;
		}
		return deltasVector;
	}
	
	/**
	 * Makes a vector of bicycling probabilities for given track
	 */
	private float[] getBicyclingProbabilities(ArrayList<TrackPacket> deltasList){
		float[] deltasVector=new float[deltasList.size()];
		for (int i=0;i<=deltasList.size()-1;i++){
	  		// Packets without confidences count as 0.
	  		if (deltasList.get(i).detectedConfidences!=null){
	  			deltasVector[i]=deltasList.get(i).detectedConfidences[1];
	  		}else{
	  			deltasVector[i]=0;
	  		}
		}
		return deltasVector;
	}
	
	/**
	 * Makes a vector of bicycle to foot detection confidences relation, capped at 10. In a sense higher
	 * value means that bicycle is more probable than foot.
	 */
	private float[] getBikeFootRelConf(ArrayList<TrackPacket> deltasList){
		float[] deltasVector=new float[deltasList.size()];
		for (int i=0;i<=deltasList.size()-1;i++){
	  		deltasVector[i]=0;
	  		if (deltasList.get(i).detectedConfidences!=null){
	  			if (deltasList.get(i).detectedConfidences[2]!=0){
	  				// Example: index 1 of 60 and index 2 of 20 gives 3. If index 2 is 0 and index
	  				// 1 is not, the value is 10. Both zero, or null confidences, give 0. Results
	  				// are capped at 10.
	  				deltasVector[i]= (float)deltasList.get(i).detectedConfidences[1]/(float)deltasList.get(i).detectedConfidences[2];
	  			}else{
	  				if (deltasList.get(i).detectedConfidences[1]!=0){
	  					deltasVector[i]=10;
	  				}
	  			}
	  			if (deltasVector[i]>10){
	  				deltasVector[i]=10;
	  			}
	  		}
		}
		return deltasVector;
	}
		
	/**
	 * Filters vector
	 * @param in
	 * 	Input vector
	 * @return
	 * 	Filtered vector
	 */
	private float[] lowpassFilter(float[] in){
		float[] out= new float[in.length];
				
		// Inputs shorter than 8 give an all-zero output. The inner kernel is 2,3,4,4,4,3,2 over
		// 22, so a constant input of 10 stays 10. The first three outputs use shortened weights
		// (13, 17, 20), and the last three copy out[length-4].
		if (in.length>=8){
			out[0]=(4f*in[0]+4f*in[1]+3f*in[2]+2f*in[3])/13f;
			out[1]=(4f*in[0]+4f*in[1]+4f*in[2]+3f*in[3]+2f*in[4])/17f;
			out[2]=(3f*in[0]+4f*in[1]+4f*in[2]+4f*in[3]+3f*in[4]+2f*in[5])/20f;
			for (int i=3;i<=in.length-4;i++){
				out[i]=(2f*in[i-3]+3f*in[i-2]+4f*in[i-1]+4f*in[i]+4f*in[i+1]+3f*in[i+2]+2f*in[i+3])/22f;
			}
			out[in.length-3]=out[in.length-4];
			out[in.length-2]=out[in.length-4];
			out[in.length-1]=out[in.length-4];
		}
		
		return out;
	}
	
	/**
	 * Interpolates original data so it has 30s gaps in between data points
	 * 
	 * @param list
	 * 	List of original track packets
	 * @return
	 * 	Interpolated list
	 */
	private ArrayList<TrackPacket> getInterpolatedList(ArrayList<TrackPacket> list){
		ArrayList<TrackPacket> interpolated= new ArrayList<TrackPacket>(0);
		
		try{
			if (list!=null && list.size() >= 2 ){
				// The first packet is added five times so that the first deltas are all zero. The
				// detectors then see a quiet lead-in before the real data starts.
				interpolated.add(list.get(0));
				interpolated.add(list.get(0));
				interpolated.add(list.get(0));
				interpolated.add(list.get(0));
				interpolated.add(list.get(0));
				for (int i=1;i<=list.size()-1;i++){
					// Gaps up to 44999 ms are kept as they are. Longer gaps (under 48 h) are
					// filled below with packets 30 s apart.
					if (list.get(i).timeMs-list.get(i-1).timeMs<=45000-1){
						interpolated.add(list.get(i));
					}else{ 
						if (list.get(i).timeMs-list.get(i-1).timeMs<48*60*60*1000){
							//fill the gap with packets 30s apart
							long delta=list.get(i).timeMs-list.get(i-1).timeMs;
							int k=1;
							// Example for a 100000 ms gap: fillers go in at +30000 and +60000 ms,
							// leaving delta at 40000. The closing packet then lands at 60000+40000
							// = 100000 ms, which is the later packet's own time. Every filler
							// carries the later packet's totals, so all of the gap's steps show up
							// in its last slot.
							while(delta>=45000-1){
								TrackPacket tempPacket= new TrackPacket(list.get(i-1).timeMs+k*30000, list.get(i).dailySteps,list.get(i).dailyDistance,list.get(i).dailyCalories,list.get(i).dailyGrossCalories,list.get(i).dailyElevationgained,list.get(i).dailyActiveTime,list.get(i).detectedConfidences,false);
								interpolated.add(tempPacket);
								delta=delta-30000;
								k++;
							}
							
							TrackPacket tempPacket= new TrackPacket(list.get(i-1).timeMs+(k-1)*30000+delta, list.get(i).dailySteps,list.get(i).dailyDistance,list.get(i).dailyCalories,list.get(i).dailyGrossCalories,list.get(i).dailyElevationgained,list.get(i).dailyActiveTime,list.get(i).detectedConfidences,false);
							interpolated.add(tempPacket);
						}else{
							// A gap of 48 h or more restarts the list from this packet and drops
							// the padding too.
							interpolated.clear();
							interpolated.add(list.get(i));
						}
					}
				}
			}
		}catch(Exception e){
			// On any exception the partly built list is returned after logging.
			Crittercism.logHandledException(e);
		}
		
		return interpolated;
	}
	
	/**
	 * Substitutes last numOfPackets samples with the values of the last non-changed sample. 
	 * 
	 * @param numOfPackets
	 * 	How many packets to invalidate
	 * @return
	 * 	Returns difference between values before and after substitution
	 */
	public TrackPacket invalidateSteps(int numOfPackets){
		
		// The count is clamped so at least one reference packet remains. The list must not be
		// empty. Example: with size 10 and 3 requested, packet 6 is the reference and packets 7..9
		// take its totals.
		if (trackList.size()-1-numOfPackets<0) numOfPackets=trackList.size()-1;
		
		int valSteps=trackList.get(trackList.size()-1-numOfPackets).dailySteps;
		int valDistance=trackList.get(trackList.size()-1-numOfPackets).dailyDistance;
		int valCal=trackList.get(trackList.size()-1-numOfPackets).dailyCalories;
		int valGrossCal=trackList.get(trackList.size()-1-numOfPackets).dailyGrossCalories;
		float valElevation=trackList.get(trackList.size()-1-numOfPackets).dailyElevationgained;
		
		// The returned differences are the last packet's totals minus the reference totals, taken
		// before the overwrite.
		int invSteps=trackList.get(size()-1).dailySteps-valSteps;
		int invDistance=trackList.get(size()-1).dailyDistance-valDistance;
		int invCal=trackList.get(size()-1).dailyCalories-valCal;
		int invGrossCal=trackList.get(size()-1).dailyGrossCalories-valGrossCal;
		float invElevation=trackList.get(size()-1).dailyElevationgained-valElevation;
				
		for (int i=trackList.size()-numOfPackets;i<=trackList.size()-1;i++){
			// The packet objects are changed in place, so other lists holding them see the new
			// values.
			TrackPacket packet= trackList.get(i);
			packet.dailySteps=valSteps;
			packet.dailyDistance=valDistance;
			packet.dailyCalories=valCal;
			packet.dailyGrossCalories=valGrossCal;
			packet.dailyElevationgained=valElevation;
		}
		
		return new TrackPacket(invSteps,invDistance,invCal,invGrossCal,invElevation);
	}
	
	public void printTrack(){
		Log.d(TAG,"printing track");
		for (int i=0;i<=trackList.size()-1;i++){
			Log.d(TAG,"i: "+i+" t: "+trackList.get(i).timeMs+" st: "+trackList.get(i).dailySteps+" eg: "+trackList.get(i).dailyElevationgained+ " s: "+trackList.get(i).saved);
		}
	}
	
	public void printDeltas(float[] deltas){
		Log.d(TAG,"printing deltas");
		for (int i=0;i<=deltas.length-1;i++){
			Log.d(TAG,"p: "+i+" delta: "+deltas[i]);
		}
	}
	
	
	private void printDeltas(float[] deltas1, float[] deltas2){
		int len=0;
		if (deltas1.length<=deltas2.length) len=deltas1.length;
		else len=deltas2.length;
		for (int i=0;i<=len-1;i++){
			Log.d(TAG,"d1: "+deltas1[i]+" d2: "+deltas2[i]);
		}
	}
	
	private class OnFootInterval{
		public int steps;
		public int activeSeconds;
		public int restSeconds;
		
		public OnFootInterval(){
			
		}
	}
	
	private void printConfidences(){
		for (int i=0;i<=trackList.size()-1;i++){
			int[] confidences=trackList.get(i).detectedConfidences;
			if (confidences!=null)
			Log.d(TAG, "v: "+confidences[0]+" b: "+confidences[1]+" f: "+confidences[2]+" s: "+confidences[3]+" u: "+confidences[4]+" t: "+confidences[5]);
		}
	}
}
