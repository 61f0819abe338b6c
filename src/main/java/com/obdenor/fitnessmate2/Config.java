/*
 * Holds the app's shared settings and per-activity lookup tables as static fields, and turns
 * stored values into spoken or displayed text and unit-converted numbers. Every per-activity table
 * is indexed by the same activity id, 0 to 19, in the order the GRAPH_TYPE row labels give; the
 * image and name tables add slot 20 for an unknown activity. The formatting and conversion methods
 * read the mutable settings directly, so changing isKm switches every distance, speed and weight
 * they produce at once. Each text method takes a language index into langList and picks its phrase
 * by comparing that entry's name; an index outside langList throws ArrayIndexOutOfBoundsException.
 */
package com.obdenor.fitnessmate2;

import android.annotation.SuppressLint;
import android.graphics.Color;

import java.util.Locale;

/**
 * 전역변수 클래스
 */
@SuppressLint("DefaultLocale")
public class Config {

    // isTraining 일때 현재 진행 중인 운동 인덱스
    public static int traingFitnessIdx = 0;

	/**
	 * The value is in milliseconds, so 5000 is five seconds.
	 */
	public static final long timeUnitMS = 5000;					// 시간 단위
	public static final int countRoundUp = 100;			// 카운트 반올림 단위
	/**
	 * Counts activity ids 0 to 19. GRAPH_TYPE, FITNESS_SCORE, FITNESS_COLOR, FITNESS_MET and
	 * FITNESS_MET_STRING each hold exactly this many entries. getSpeedUnit treats any id at or
	 * above it as having no unit.
	 */
	public static final int FITNESS_NUM = 20;
	public static final int maxNumSampleGraph = 150;
	public static final int numTop = 6;
	/**
	 * Derived from FITNESS_NUM, so it is 15 now and follows that count if it changes.
	 */
	public static final int topN = FITNESS_NUM - 5;
	public static final float minSleepTime = 3.0f;
	public static final float maxSleepTime = 16.0f;

	public static final boolean debugOnPedo = false;
	public static final boolean debugOnLocation = false;
	public static final boolean debugOnFitness = false;

	/**
	 * One row per activity id, three 0/1 flags each. The third flag is 1 in every row, the first
	 * is set only for TRANSPORT and STATIONARY, and the second only for WALK, WEIGHT, SLEEP,
	 * FITNESS, HEARTRATE and SWIMMING.
	 */
	public static final int[][] GRAPH_TYPE ={
			{0,0,1},//SQUAT
			{0,0,1},//SIT_UP
			{0,0,1},//PUSH_UP
			{0,0,1},//HULA_HOOP
			{0,0,1},//JUMP_ROPE
			{0,0,1},//ELLIPTICAL
			{0,0,1},//TREADMILL 6
			{0,1,1},//WALK
			{0,1,1},//WEIGHT
			{0,1,1},//SLEEP 9
			{1,0,1},//TRANSPORT
			{1,0,1},//STATIONARY
			{0,1,1},//FITNESS
			{0,1,1},//HEARTRATE 13
			{0,0,1},//BIKE
			{0,1,1},//SWIMMING
			{0,0,1},//DANCING
			{0,0,1},//YOGA
			{0,0,1},//BOXING
			{0,0,1},//WEIGHT_TRAINING
	};

	/**
	 * Color.rgb packs an opaque ARGB int, so these three are ready to use as view colors without
	 * parsing.
	 */
	public static final int DEFAULT_COLOR = Color.rgb(230, 230, 230);
	public static final int HIGHLIGHT_COLOR = Color.rgb(255,220,120);
	public static final int SELECTED_COLOR = Color.rgb(170,170,170);
	
	/**
	 * These goals are not final, so other code may overwrite the defaults while the app runs.
	 */
	public static int walkGoal = 7500;
	public static int walkGoalIdeal = 7500;
	public static int calGoal = 2300;
	public static int weightGoal = 70;
	public static int fitnessGoal = 30;
	public static int placeGoal = 5;
	public static int travelGoal = 30;

	/**
	 * The sleep goal is a fixed range from 7 to 9, not a single target like the goals above.
	 */
	public static final int sleepGoalMin = 7;
	public static final int sleepGoalMax = 9;
	
	/**
	 * Read together with traingFitnessIdx, which, per its own comment, holds the running exercise
	 * index only while this flag is true.
	 */
	public static boolean isTraining = false;
	/**
	 * Resource ids for the navigation tabs. numTabs is a separate, non-final int, so it does not
	 * follow this array's length on its own.
	 */
	public static final Integer[] tabNames = {R.string.summary_fragmenet,R.string.activity_fragmenet, R.string.fitness_fragmenet, R.string.now_fragmenet};
    //navigation bar의 tab이름 어레이
	public static int numTabs=4;
	/**
	 * Traced against the GRAPH_TYPE labels, these are STATIONARY, TRANSPORT, SLEEP, WALK, FITNESS,
	 * HEARTRATE and WEIGHT, in that order.
	 */
	public static final int[] ACTIVITY_ORDER = {11, 10, 9, 7, 12, 13, 8};
	/**
	 * Values run from 7 to 20; the last equals FITNESS_NUM, which is the unknown slot of
	 * FITNESS_IMG and FITNESS_NAME.
	 */
	public static final int[] FITNESS_NUM_HIST = {7, 8, 9, 10, 13, 14, 15, 20};
	
	/**
	 * Twenty-one drawables: ids 0 to 19 in GRAPH_TYPE order, then the unknown image at index 20.
	 */
	public static final Integer[] FITNESS_IMG 			= { R.drawable.squat,R.drawable.situp,R.drawable.pushup,R.drawable.hulahoop,R.drawable.jumprope,R.drawable.elliptical,R.drawable.treadmill,
		R.drawable.walk,R.drawable.weight,R.drawable.sleep,R.drawable.transport,R.drawable.stationary,R.drawable.fitness,R.drawable.heartrate,R.drawable.bike,R.drawable.swimming,R.drawable.dancing,
		R.drawable.yoga,R.drawable.boxing,R.drawable.weighttraining,R.drawable.unknown};
	/**
	 * Same layout as FITNESS_IMG: twenty names by activity id, plus the unknown name at index 20.
	 */
	public static final Integer[]	FITNESS_NAME = {R.string.squat,R.string.sit_up,R.string.push_up,R.string.hula_hoop,R.string.jump_rope,R.string.elliptical,R.string.treadmill,
		R.string.walk,R.string.weight,R.string.sleep,R.string.transport,R.string.stationary,R.string.fitness,R.string.heart_rate,R.string.bike,R.string.swimming,R.string.dancing, 
		R.string.yoga,R.string.boxing,R.string.weighttraining,R.string.unknown};
	/**
	 * The scoring kind for each id selects the branches in getScoreUnit, getSpeedUnit, pace,
	 * paceNoUnit, paceString, speed and the stop texts. DIST takes the distance path. REPS, ACT
	 * and TIME all fall to the count path in the pace and speed methods. For example, id 5
	 * (ELLIPTICAL) and id 14 (BIKE) are DIST.
	 */
	public static final String[] FITNESS_SCORE          = { "REPS", "REPS", "REPS", "REPS", "REPS", "DIST", "DIST", "ACT", "ACT", "ACT", "ACT", "ACT", "ACT", "ACT", "DIST", "TIME", "TIME", "TIME", "TIME", "REPS"};

	/**
	 * Most entries are six-digit RGB strings. Indices 9 and 11 use eight digits, which Android's
	 * Color.parseColor reads as alpha first.
	 */
	public static final String[] FITNESS_COLOR		= {"#E86046","#FFA651","#FFE53A","#BEE475","#67D2EB","#6DA0E6","#A385CC","#BEE475","#DDDDDD","#EE67D2EB","#FFA651","#90FF0000","#FFE53A","#DDDDDD","#FFA651","#DDDDDD","#DDDDDD","#DDDDDD","#DDDDDD","#DDDDDD"};

	/**
	 * MET values by activity id, with 0 where no single figure applies. FITNESS_MET_STRING holds
	 * the display text for the same ids, with ranges such as 9~11 where the numeric table has one
	 * value, and a dash where it has none.
	 */
	public static final float[] FITNESS_MET				= {5,8,8,4,9,5.5f,8,3,0,0.9f,1.4f,1.2f,0,0,7.5f,8,4.5f,3,6,4};
	public static final String[] FITNESS_MET_STRING      = {"5","8","8","4","9~11","5~9","3~16","2~5","-","0.9","1.4","1.2","5~15","-","5~10","6~10","4~8","3","6~12","4"};
	/**
	 * wikihow 어레이
	 */
	public static final String[] wikihow = { 
		"http://m.wikihow.com/Do-a-Squat#Air_squat",
		"http://m.wikihow.com/Do-Sit-Ups", 
		"http://m.wikihow.com/Do-a-Push-Up", 
		"http://m.wikihow.com/Hula-Hoop",
		"http://m.wikihow.com/Jump-Rope", 
		"http://m.wikihow.com/Use-Elliptical-Exercise-Equipment-Effectively" ,
		"http://m.wikihow.com/Use-a-Treadmill", 
		"http://m.wikihow.com/Take-a-Walk", 
		"http://m.wikihow.com/Lose-Weight", 
		"http://m.wikihow.com/Sleep-Better", 
		"http://m.wikihow.com/Drive", 
		"http://m.wikihow.com/Pick-a-Good-Place-to-Go-on-Your-First-Date", 
		"http://m.wikihow.com/Achieve-Overall-Fitness", 
		"http://m.wikihow.com/Calculate-Your-Target-Heart-Rate", 
		"http://m.wikihow.com/Ride-a-Bicycle", 
		"http://m.wikihow.com/Swim", 
		"http://m.wikihow.com/Dance", 
		"http://m.wikihow.com/Do-Yoga", 
		"http://m.wikihow.com/Train-for-Boxing",
		"http://m.wikihow.com/Workout-at-Home-Using-Hand-Weights"
		};

	/**
	 * youtube 어레이
	 */
	public static final String[] youtube = { 
		"bHK4M0KZbus",
		"1fbU_MkV7NE",
		"FaIpD_zfrJI",
		"SszC6CYoT6k",
		"9E5w_aH3MfY",
		"7YbdzJWLBxs",
		"aS1vwToqa1Y",
		"-fD2TSL2s7I",
		"HSGYQ7cICNY",
		"FYANFaEGGXQ",
		"7ClH977D0Yg",
		"SbeHjcLOkgs",
		"o-50GjySwew",
		"rlaVnnqGilU",
		"MJ17szvj1gk",
		"WreddX9aeGw",
		"UZSyrtMr-nA",
		"HzwdKBYG0xA",
		"LOf0kGfuPpM",
		"nlg1yr4tW60"
			};

	/**
	 * When false, distances show in miles or mph, weights in lbs, and getMinDist and
	 * getMinSpeedDiff return their non-metric values.
	 */
	public static boolean isKm = false;
	/**
	 * Weight is kept in kilograms and height in centimetres: the weight methods multiply by
	 * 2.2046225 only for lbs output, and BMIFloat divides height by 100.
	 */
	public static float weight = 80;
	public static float height = 178;
	public static float stride = 73.7f;
	public static int age = 37;
	public static boolean gender = true;
	/**
	 * An index into langList and localeList; 0 is ENGLISH(US).
	 */
	public static int language = 0;
	public static boolean isActivityOn   = true;
	public static boolean isVolumOn      = true;
	public static boolean isForegroundEnabled  = false;
	public static boolean isNotiEnabled = true;
	public static boolean isFitnessStarted = false;
	public static boolean isWalkEnabled = true;

	public static double homeLat = -1;
	public static double homeLng = -1;
	public static double workLat = -1;
	public static double workLng = -1;
	public static float defaultPeakTh = 95;
	public static float relaxedPeakTh = 80;

	public static boolean supportFitness = true;
	public static boolean supportWalk = true;
	/**
	 * Both endpoints end in "?", so query parameters are appended straight after them.
	 */
	public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/xml?";
	public static String foursquareUrl = "https://api.foursquare.com/v2/venues/search?";

	public static boolean isRep       = false;
    public static int currentControlButton = 0;
	public static int currentFragment = 0;

    /**
     * Mode-of-transport codes 0 to 3, with 0 for unknown.
     */
    public static final int MOT_UNKNOWN = 0;
    public static final int MOT_CAR = 1;
    public static final int MOT_BIKE= 2;
    public static final int MOT_AIRPLANE = 3;

	/**
	 * Neither ENGLISH entry matches a branch, so both keep the English default. Any other langList
	 * name not listed here would also get English.
	 */
	public static String sleepTimeTxt(int language){
		String returnVal = "Good morning! ";
		if(Config.langList[language].equalsIgnoreCase("KOREAN")){
			returnVal = "굿모닝! ";
		}else if(Config.langList[language].equalsIgnoreCase("SPANISH")){
			returnVal =  "Buenos días! ";
		}else if(Config.langList[language].equalsIgnoreCase("FRENCH")){
			returnVal =  "Bonjour! ";
		}else if(Config.langList[language].equalsIgnoreCase("GERMAN")){
			returnVal = "Guten Morgen! ";
		}else if(Config.langList[language].equalsIgnoreCase("ITALIAN")){
			returnVal = "Buongiorno! ";
		}else if(Config.langList[language].equalsIgnoreCase("RUSSIAN")){
			returnVal = "Доброе утро! ";
		}else if(Config.langList[language].equalsIgnoreCase("POLISH")){
			returnVal = "Dzień dobry! ";
		}else if(Config.langList[language].equalsIgnoreCase("PORTUGUESE")){
			returnVal = "Bom dia! ";
		}else if(Config.langList[language].equalsIgnoreCase("JAPANESE")){
			returnVal = "グッドモーニング ";
		}
		return returnVal;
	}
	/**
	 * Returns a lead-in ending in a space, found by the same lookup and English fallback as
	 * sleepTimeTxt.
	 */
	public static String sleepTimeTxt2(int language){
		String returnVal = "You slept for ";
		if(Config.langList[language].equalsIgnoreCase("KOREAN")){
			returnVal = "오늘 수면시간은 ";
		}else if(Config.langList[language].equalsIgnoreCase("SPANISH")){
			returnVal =  "Has dormido durante ";
		}else if(Config.langList[language].equalsIgnoreCase("FRENCH")){
			returnVal =  "Tu as dormi pendant ";
		}else if(Config.langList[language].equalsIgnoreCase("GERMAN")){
			returnVal = "Sie schlief für ";
		}else if(Config.langList[language].equalsIgnoreCase("ITALIAN")){
			returnVal = "Hai dormito ";
		}else if(Config.langList[language].equalsIgnoreCase("RUSSIAN")){
			returnVal = "Вы спали ";
		}else if(Config.langList[language].equalsIgnoreCase("POLISH")){
			returnVal = "Spałeś na ";
		}else if(Config.langList[language].equalsIgnoreCase("PORTUGUESE")){
			returnVal = "Você dormiu por ";
		}else if(Config.langList[language].equalsIgnoreCase("JAPANESE")){
			returnVal = "今日の睡眠時間は ";
		}
		return returnVal;
	}
	/**
	 * The hour count has no upper bound: 90000 seconds gives "25 hours ". With whole hours and
	 * zero minutes the result ends in the trailing space of the hour word, as in "2 hours " for
	 * 7200. A negative input gives a negative hour count, so callers pass a magnitude.
	 */
	public static String sleepTimeTTS(long seconds, int language) {
		String returnVal = "";
		// Leftover seconds are dropped. E.g. 3725 gives "1 hours 2
		// minutes". Under 60 gives an empty string.
		long hour = seconds/60/60;
		String temp;
		if(hour != 0){
			temp = " hours ";
			if(langList[language].equalsIgnoreCase("KOREAN")){
				temp =  " 시간 ";
			}else if(langList[language].equalsIgnoreCase("SPANISH")){
				temp =  " horas ";
			}else if(langList[language].equalsIgnoreCase("FRENCH")){
				temp =   " heures ";
			}else if(langList[language].equalsIgnoreCase("GERMAN")){
				temp =  " Stunden ";
			}else if(langList[language].equalsIgnoreCase("ITALIAN")){
				temp =   " ore ";
			}else if(langList[language].equalsIgnoreCase("RUSSIAN")){
				temp =  " час ";
			}else if(langList[language].equalsIgnoreCase("POLISH")){
				temp =  " godzinę ";
			}else if(langList[language].equalsIgnoreCase("PORTUGUESE")){
				temp =   " hora ";
			}else if(langList[language].equalsIgnoreCase("JAPANESE")){
				temp = " 時間 ";
			}
			returnVal = returnVal + hour + temp;
		}
		// The modulo keeps only the minutes past the whole hours; without it, 3725 would read as 1
		// hour and 62 minutes.
		long min = (seconds/60) % 60;
		if(min != 0){
			temp = " minutes";
			if(langList[language].equalsIgnoreCase("KOREAN")){
				temp =   " 분";
			}else if(langList[language].equalsIgnoreCase("SPANISH")){
				temp =   " minutos";
			}else if(langList[language].equalsIgnoreCase("FRENCH")){
				temp =   " minutes";
			}else if(langList[language].equalsIgnoreCase("GERMAN")){
				temp =   " Minuten";
			}else if(langList[language].equalsIgnoreCase("ITALIAN")){
				temp =   " minuti";
			}else if(langList[language].equalsIgnoreCase("RUSSIAN")){
				temp =   " минут";
			}else if(langList[language].equalsIgnoreCase("POLISH")){
				temp =   " minut";
			}else if(langList[language].equalsIgnoreCase("PORTUGUESE")){
				temp =   " minuto";
			}else if(langList[language].equalsIgnoreCase("JAPANESE")){
				temp = " 分";
			}
			returnVal = returnVal + min + temp;
		}
		return returnVal;
	}

	/**
	 * Only KOREAN has its own text; every other language gets the English sentence.
	 */
	public static String getErrorTxt(int language){
		String text = "Sorry, your exercise isn't recognized";
		if(langList[language].equalsIgnoreCase("KOREAN")){
			text = "뭐하삼?";
		}
		return text;
	}
	/**
	 * Same lookup as sleepTimeTxt; both English entries keep the default sentence.
	 */
	public static String getWelcomeTxt(int language){
		String returnVal = "Welcome to Sense me.";
		if(Config.langList[language].equalsIgnoreCase("KOREAN")){
			returnVal = "만능만보기에 오신걸 환영합니다.";
		}else if(Config.langList[language].equalsIgnoreCase("SPANISH")){
			returnVal =  "Bienvenido a Podómetro.";
		}else if(Config.langList[language].equalsIgnoreCase("FRENCH")){
			returnVal =  "Bienvenue à Podomètre.";
		}else if(Config.langList[language].equalsIgnoreCase("GERMAN")){
			returnVal = "Willkommen auf Schrittzähler.";
		}else if(Config.langList[language].equalsIgnoreCase("ITALIAN")){
			returnVal = "Benvenuti a Pedometro.";
		}else if(Config.langList[language].equalsIgnoreCase("RUSSIAN")){
			returnVal = "Добро пожаловать в Шагомер.";
		}else if(Config.langList[language].equalsIgnoreCase("POLISH")){
			returnVal = "Witamy Krokomierz.";
		}else if(Config.langList[language].equalsIgnoreCase("PORTUGUESE")){
			returnVal = "Bem-vindo ao Pedômetro.";
		}else if(Config.langList[language].equalsIgnoreCase("JAPANESE")){
			returnVal = "万能歩数計へようこそ。";
		}
		return returnVal;
	}
	/**
	 * Only KOREAN and JAPANESE are translated; all others get "New Best!".
	 */
	public static String getNewBestTxt(int language){
		String text = "New Best!";
		if(langList[language].equalsIgnoreCase("KOREAN")){
			text = "최고기록!";
		}else if(langList[language].equalsIgnoreCase("JAPANESE")){
			text = "最高記録!";
		}
		return text;
	}
	/**
	 * Builds a greeting chosen by newBest, then the amount. Non-DIST activities add travelCount
	 * with a count word. DIST activities add DistKString and the unit with no space between them:
	 * with isKm off, 5000 m becomes 5000*0.621/1000 = 3.105, which formats as "3.1mile.".
	 */
	public static String getStopTxt(int fitnessID, String name, boolean newBest, int travelCount,float travelDist, int language){
		String text="";
		if(newBest){
			if(langList[language].equalsIgnoreCase("KOREAN")){
				text = "축하합니다! "+name+" 최고기록달성! ";
			}else {
				text =  "Congratulations! "+name+" New best! ";
			}
		}
		else{
			if(langList[language].equalsIgnoreCase("KOREAN")){
				text = "잘했어요! "+name+". ";
			}else {
				text = "Good job! "+name+". ";
			}
		}
		if(!FITNESS_SCORE[fitnessID].equals("DIST")){
			if(langList[language].equalsIgnoreCase("KOREAN")){
				text = text + travelCount + " 회.";
			}else if(langList[language].equalsIgnoreCase("JAPANESE")){
				text = text + travelCount + " 回.";
			}else {
				text = text + travelCount + " reps.";
			}
		}else{
			if(langList[language].equalsIgnoreCase("KOREAN")){
				text = text + DistKString(travelDist) + getDistUnit()+ ".";
			}else {
				text = text + DistKString(travelDist) + getDistUnit() + ".";
			}
		}

		return text;
	}
	/**
	 * Same split as getStopTxt, using day totals: counts for non-DIST ids, converted distance for
	 * DIST ids. Languages other than KOREAN and JAPANESE get the English wording.
	 */
	public static String getStopTxtTotal(int fitnessID, int language,int totalRep, float totalDist){
		String text="";
		if(!FITNESS_SCORE[fitnessID].equals("DIST")){
			if(langList[language].equalsIgnoreCase("KOREAN")){
				text = text + "오늘 총"+totalRep + "회.";
			}else if(langList[language].equalsIgnoreCase("JAPANESE")){
				text = text + "今日の合計"+totalRep + "回.";
			}else {
				text = text + "Today total "+ totalRep +" reps.";
			}
		}else{
			if(langList[language].equalsIgnoreCase("KOREAN")){
				text = text + "오늘 총" + DistKString(totalDist)+ getDistUnit()+"."; 
			}
			else if(langList[language].equalsIgnoreCase("JAPANESE")){
				text = text + "今日の合計" + DistKString(totalDist)+ getDistUnit()+"."; 
			}
			else
				text = text + "Today total "+ DistKString(totalDist)+ getDistUnit()+".";
		}

		return text;
	}
	
	/**
	 * In metres, as DistK treats distances: 100 is a tenth of a kilometre and 160.9 a tenth of a
	 * mile.
	 */
	public static float getMinDist(){
		return Config.isKm? 100*1:160.9f*1;
	}
	
	public static float getMinSpeedDiff(){
		return Config.isKm? 1:0.5f;
	}
	/**
	 * DIST gives km or mile, TIME gives min, and both REPS and ACT give reps.
	 */
	public static String getScoreUnit(int fitnessID){
		return FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST") ? getDistUnit(): FITNESS_SCORE[fitnessID].equalsIgnoreCase("TIME")? "min":"reps";
	}
	public static String getDistUnit(){
		return Config.isKm? "km":"mile";
	}
	public static String getSpeedUnit(int fitnessID){
		// Non-distance types report repetitions per minute; id 20, the Now page's idle state, has none.
		return fitnessID >= FITNESS_NUM ? "" : FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST") ? Config.isKm? "km/h":"mph" : "rpm";
	}
	/**
	 * Shares its index order with localeList. The two ENGLISH entries match no equalsIgnoreCase
	 * branch, so sleepTimeTTS2 uses startsWith("ENGLISH") to catch both.
	 */
	public static final String[] langList      = {"ENGLISH(US)","ENGLISH(UK)","SPANISH", "FRENCH", "GERMAN", "ITALIAN","KOREAN", "RUSSIAN", "POLISH","PORTUGUESE", "JAPANESE"};
	/**
	 * Not final, unlike langList. Most entries are language-only locales; only the Japanese one
	 * also carries a country.
	 */
	public static Locale[] localeList    = {Locale.US, Locale.UK, new Locale("es"), new Locale("fr"), new Locale("de"), new Locale("it"), new Locale("ko"), new Locale("ru"),new Locale("pl"),new Locale("pt"), new Locale("ja", "JP")};


	/**
	 * Times under 1000 ms return 0. Any larger time rounds to at least one whole second, so the
	 * divisor is never zero. DIST returns raw distance per hour; other kinds return count per
	 * minute. For example, 30 reps over 60400 ms rounds to 60 s, which is 30 per minute.
	 */
	public static float paceNoUnit(int fitnessID, float travelDist, int travelCount,long travelTime){
		return travelTime<1000?0:(FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST") ? travelDist/(Math.round(travelTime/1000.0f)/3600.0f) : travelCount/(Math.round(travelTime/1000.0f)/60.0f));
	}
	
	/**
	 * Like paceNoUnit, but the distance passes through DistK first. For example, 3000 m over
	 * 1,200,000 ms with isKm on is 3 km / (1200/3600 h) = 9 km/h.
	 */
	public static float pace(int fitnessID, float travelDist, int travelCount,long travelTime){
		return travelTime<1000?0:(FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST") ? DistK(travelDist)/(Math.round(travelTime/1000.0f)/3600.0f) : travelCount/(Math.round(travelTime/1000.0f)/60.0f));
	}
	
	/**
	 * Unlike pace, travelTime is taken in seconds here, since it is divided by 3600 or 60
	 * directly. For example, 30 reps over 90 s is 30/1.5, which formats as "20". Default-locale
	 * formatting applies.
	 */
	public static String paceString(int fitnessID, float travelDist, int travelCount,long travelTime){
		if(travelTime<1)	// avoid division by zero
			travelTime = 1;
		return FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST") ? String.format("%.1f", DistK(travelDist)/(travelTime/3600.0f)) : String.format("%.0f", travelCount/(travelTime/60.0f));
	}
	
	// speed
	public static float speed(int fitnessID, long travelTimeDiff, float travelDistDiff, int travelCountDiff ){
		// Takes differences between two samples, with time in milliseconds. Float division means a
		// zero travelTimeDiff yields Infinity, or NaN if the other difference is also zero, rather
		// than an exception.
		return FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST") ? Config.DistK(travelDistDiff)/((travelTimeDiff/1000.0f)/3600.0f) : travelCountDiff/((travelTimeDiff/1000.0f)/60.0f); 
	}
	
	// distance in km, or miles when isKm is off
	public static float DistK(float travelDist){
		// Takes metres. 0.621 converts kilometres to miles, so 1609 m with isKm off gives
		// 1609*0.621/1000, about 0.999.
		return (Config.isKm?travelDist:(travelDist*0.621f))/1000f;
	}
	/**
	 * String.format without a Locale uses the device default, so the decimal mark can be a comma.
	 * The class-wide SuppressLint("DefaultLocale") silences the lint warning for this.
	 */
	public static String DistKString(float travelDist){
		return String.format("%.1f", (Config.isKm?travelDist:(travelDist*0.621f))/1000f);
	}

    /**
     * The same isKm flag that picks km or mile also picks kg or lbs.
     */
    public static String getWeightUnit(){
        return isKm ? "kg":"lbs";
    }
    /**
     * NaN becomes 0 so the output reads "0.0" rather than "NaN". Kilograms become pounds when isKm
     * is off: 80 becomes 176.3698, which formats as "176.4".
     */
    public static String WeightString(float val){
        if(Float.isNaN(val))
            val=0;
        return String.format("%.1f", !isKm? val*2.2046225f  : val);
    }
	/**
	 * Same conversion with no decimals, so 80 kg shows as "176" lbs.
	 */
	public static String WeightStringInt(float val){
		if(Float.isNaN(val))
			val=0;
		return String.format("%.0f", !isKm? val*2.2046225f : val);
	}
    /**
     * Float.parseFloat throws NumberFormatException on text that is not a number and
     * NullPointerException on null. Locale.US fixes the decimal mark as a dot, unlike the float
     * overload.
     */
    public static String WeightString(String meta){
        float val = Float.parseFloat(meta);
        if (!isKm)
            val*=2.2046225f;
        return String.format(Locale.US, "%.1f", val);
    }
    /**
     * meta is taken as kilograms with no isKm conversion. For example, 80 kg at 178 cm is 80 /
     * 1.78 / 1.78, about 25.25.
     */
    public static Float BMIFloat(String meta){

        float heightInM = Config.height/100f;

        return Float.parseFloat(meta)/heightInM/heightInM;
    }
	/**
	 * meta is in display units, so pounds are converted back to kilograms first: 176.37 lbs
	 * becomes about 80 kg, giving the same 25.25. Unboxing a null meta throws
	 * NullPointerException.
	 */
	public static Float BMIFloat(Float meta){

		Float weightInKG = Config.isKm? meta
				:meta/2.2046225f;
		float heightInM = Config.height/100f;

		return weightInKG/heightInM/heightInM;
	}
    /**
     * Converts stored kilograms into display units, the reverse of WeightFloat2.
     */
    public static Float WeightFloat(String meta){
        float val = Float.parseFloat(meta);

        if (!isKm)
            val*=2.2046225f;

        return val;
    }
    /**
     * Divides instead of multiplying, turning display units back into kilograms: 176.4 lbs gives
     * about 80.0.
     */
    public static Float WeightFloat2(String meta){
        float val = Float.parseFloat(meta);

        if (!isKm)
            val/=2.2046225f;

        return val;
    }
    /**
     * Same conversion as the String overload, without the parsing step.
     */
    public static Float WeightFloat(float val){


        if (!isKm)
            val*=2.2046225f;

        return val;
    }
    /**
     * The sign of diff selects more or less, and its magnitude goes to sleepTimeTTS. A diff of
     * zero takes the "less" branch with an empty amount. Every langList entry has a branch, and
     * the result always begins with a space: -1800 in English gives " 30 minutes less than
     * usual.". KOREAN and JAPANESE put their comparison word before the amount; the others put it
     * after.
     */
    public static String sleepTimeTTS2(long diff, int language2) {
		String time = " ";
        if(langList[language2].startsWith("ENGLISH")){
            time += sleepTimeTTS(Math.abs(diff), language2);
            if(diff > 0)
                time+= " more than usual.";
            else
                time+= " less than usual.";
        }else if(langList[language2].equalsIgnoreCase("KOREAN")){
            time += "평소보다 ";
            time += sleepTimeTTS(Math.abs(diff), language2);
            if(diff > 0)
                time+= " 많이 잤어요.";
            else
                time+=" 적게 잤어요.";
        }else if(langList[language2].equalsIgnoreCase("RUSSIAN")){
			time += sleepTimeTTS(Math.abs(diff), language2);
			if(diff > 0)
				time+= " больше, чем обычно.";
			else
				time+= " меньше, чем обычно.";
		}else if(langList[language2].equalsIgnoreCase("SPANISH")){
			time += sleepTimeTTS(Math.abs(diff), language2);
			if(diff > 0)
				time+= " más de lo habitual.";
			else
				time+= " menos de lo habitual.";
		}else if(langList[language2].equalsIgnoreCase("FRENCH")){
			time += sleepTimeTTS(Math.abs(diff), language2);
			if(diff > 0)
				time+= " plus que d'habitude.";
			else
				time+=  " de moins que d'habitude.";
		}else if(langList[language2].equalsIgnoreCase("GERMAN")){
			time += sleepTimeTTS(Math.abs(diff), language2);
			if(diff > 0)
				time+=  " über übliche.";
			else
				time+=  " weniger als üblich.";
		}else if(langList[language2].equalsIgnoreCase("ITALIAN")){
			time += sleepTimeTTS(Math.abs(diff), language2);
			if(diff > 0)
				time+= " più del solito.";
			else
				time+=  " meno del solito.";
		}else if(langList[language2].equalsIgnoreCase("POLISH")){
			time += sleepTimeTTS(Math.abs(diff), language2);
			if(diff > 0)
				time+= " więcej niż zwykle.";
			else
				time+=  " mniej niż zwykle.";
		}else if(langList[language2].equalsIgnoreCase("PORTUGUESE")){
			time += sleepTimeTTS(Math.abs(diff), language2);
			if(diff > 0)
				time+=  " mais do que o habitual.";
			else
				time+= " menos do que o habitual.";
		}else if(langList[language2].equalsIgnoreCase("JAPANESE")){
			time += "いつもより ";
			time += sleepTimeTTS(Math.abs(diff), language2);
			if(diff > 0)
				time+= " たくさんフック.";
			else
				time+=" 少なくフック.";
		}

		return time;
	}
}
