/*
 * Checks a classifier against recorded exercise samples and exports those samples as ARFF feature
 * files for training. classifierEvaluation reads samples through UtilityFile, keeps those that
 * pass a filter, predicts each one's exercise with Utility.LinearRegression and prints a line per
 * sample and a summary. generateToolFileAll and generateToolFileBinary read input.txt, apply a
 * stricter filter and write rows under the shared featureSet header: one multi-class file, plus
 * one 0/1 file per exercise. The filterIdx list of excluded indices is used by every method, but
 * classifierEvaluation applies it only when reading input.txt.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;

import java.util.HashSet;
import java.util.List;

public class Tool {
	/**
	 * Positions in the sample list read from input.txt whose samples are always skipped, in both
	 * the evaluation and the feature export.
	 */
	public static final int[] filterIdx = {9,34,77,104,137,178,190,191,197,201,
		278,404,405,496,501,502,510,520,603,640,756};
	
	/**
	 * The eleven attribute lines must stay in the same order as the values each generator writes
	 * per row. Each generator appends its own class attribute after this header.
	 */
	private static String featureSet =
		"@RELATION fitnessMate" +
		"\n@ATTRIBUTE time  NUMERIC" +
		"\n@ATTRIBUTE normMax  NUMERIC" +
		"\n@ATTRIBUTE normSum  NUMERIC" +
		"\n@ATTRIBUTE normAvg  NUMERIC" +
		"\n@ATTRIBUTE normStd  NUMERIC" +
		"\n@ATTRIBUTE normMin  NUMERIC" +
		"\n@ATTRIBUTE avgRatio  NUMERIC" +
		"\n@ATTRIBUTE stdRatio  NUMERIC" +
		"\n@ATTRIBUTE tbCount  NUMERIC" +
		"\n@ATTRIBUTE pause  NUMERIC" +
		"\n@ATTRIBUTE smooth  NUMERIC\n";

    
	public static void classifierEvaluation(Context c){
		UtilityFile uf = new UtilityFile();
		uf.initFile("test.txt", true);
    	uf.rescan(c);
    	
		List<DataModel> l = uf.readFromFile();
    	ResultList rl = new ResultList();
       	    
    	// Each kept sample adds one to all and one to either tp or fn, so all always equals tp +
    	// fn.
    	int tp = 0, fn = 0;
    	int all = 0;
    	HashSet<Integer> filter = new HashSet<Integer>();
    	boolean isInput = false;
    	// For any other file the set stays empty, so the index check in the loop never rejects a
    	// sample.
    	if(uf.getFileName().equalsIgnoreCase("input.txt")) {
    		isInput = true;
    		for(int i=0; i<filterIdx.length; i++)
    			filter.add(filterIdx[i]);
    	}
    	
		for(int i=0; i<l.size(); i++) {
        	DataModel k = l.get(i);
        	DataModel kNext = k;
        	if (isInput) {
        		// Clamping pairs the last sample with itself. With five samples, i=4 gives
        		// min(5,4)=4, so the name check and the <= sequence check both pass for it.
        		kNext = l.get(Math.min(i+1, l.size()-1));
        	}
        	if(k.getTimeDuration() < 3.5 && 
        			k.getName().equalsIgnoreCase(kNext.getName()) && 
        			k.getSeqNum() <= kNext.getSeqNum() && 
        			!filter.contains(i) && k.getZeroCross() < 3) {
        		
        		all++;
        		// f indexes Config.FITNESS_NAME. prob is only printed and plays no part in the
        		// count.
        		int f = Utility.LinearRegression(k, rl);
        		float prob = Utility.HypothesisTest(k, f);
            	
               	if (k.getName().equalsIgnoreCase(c.getString(Config.FITNESS_NAME[f]))) {
               		tp++;
       			}
               	else fn++;
               	
               	System.out.println(i +"," + k.getSeqNum() +
               		":" + k.getName() +
               		"->" + c.getString(Config.FITNESS_NAME[f]) +
               		"("+ String.format("%.2f", k.getConf()) +
               			"/" + String.format("%.2f", prob) +
               			")" +
               		",#S:" + k.getNumSample() + 
               		",ZC:" + k.getZeroCross() +
           			",#L:" + k.getLineNum() +
           			"," + k.getDate()
               	);
        	}else {
        		// Rejected samples are printed only when the file read is test.txt.
        		if(uf.getFileName().equalsIgnoreCase("test.txt"))
        		System.out.println(i +"," + k.getSeqNum() +
        			":" + k.getName() +
        			"-> filtered:" +
        			"#S:" + k.getNumSample() + 
           				", ZC:" + k.getZeroCross() +
           				",#L:" + k.getLineNum() +
           				"," + k.getDate()
        		);
        	}
        }
    	System.out.println("=========================");
    	System.out.println("# of tests: " + all);
    	System.out.println("# of tp: " + tp);
    	System.out.println("# of fn: " + fn);
    	System.out.println("# of errors: " + (all-tp));
    	// If no sample passed the filter, all is 0 and the float division gives NaN, which is
    	// printed as the accuracy.
    	System.out.println("accuracy: " + String.format("%.2f", (float)(tp*100)/all) + "%");
        
	} 
    
	// generate multi-class feature file
	public static void generateToolFileAll(Context c){
		UtilityFile uf = new UtilityFile();
		uf.initFile("featureAll.arff", false);
    	uf.rescan(c);
    	
    	// write class info
    	String data = featureSet + "@ATTRIBUTE class  {";
    	// Names with an index below 19 get a trailing comma and later ones do not, which closes
    	// the class list without a trailing comma. Whitespace is stripped so the names match the
    	// labels written in the data rows.
    	for(int i=0; i<Config.FITNESS_NUM; i++){
    		if (i<19)
    		data += c.getString(Config.FITNESS_NAME[i]).replaceAll("\\s+", "") + ",";
    		else
    		data += c.getString(Config.FITNESS_NAME[i]).replaceAll("\\s+", "");	
    	} 
    	data += "}\n\n@DATA";
    	uf.openWriteFile();
    	uf.writeToFile(data);
    	
		// open the raw data file
	    UtilityFile u2 = new UtilityFile();
	    u2.initFile("input.txt", true);
	    u2.rescan(c);
	    List<DataModel> l = u2.readFromFile();
	    
	    // create a HashSet for fast search
	    HashSet<Integer> filter = new HashSet<Integer>();
	    for(int i=0; i<filterIdx.length; i++)
			filter.add(filterIdx[i]);
	    
	    // populate data into training file
	    int output = 0;
	    // Stopping one short of the end gives every sample a successor. The last sample is
	    // therefore never written, and an empty list runs no iterations.
	    for(int i=0; i<l.size()-1; i++){
	    	DataModel k = l.get(i);
	    	DataModel kNext = l.get(i+1);

	    	// Stricter than the evaluation filter: the sequence number must rise strictly and be
	    	// above 2, and the sample count must be below 210.
	    	if(k.getTimeDuration() < 3.5 &&
	    			k.getName().equalsIgnoreCase(kNext.getName()) &&
	    			k.getSeqNum() < kNext.getSeqNum() &&
	    			k.getSeqNum() > 2 &&
	    			!filter.contains(i) && 
	    			k.getZeroCross() < 3 &&
	    			k.getNumSample() < 210
                ){
	    		
	    		// The column order must match the attribute order in featureSet.
	    		data = k.getTimeDuration() + ",";
	    		data += k.getMaxNorm() + ",";
	    		data += k.getSumNorm() + ",";
	    		data += k.getAvgNorm() + ",";
	    		data += k.getStdNorm() + ",";
	    		data += k.getMinNorm() + ",";
	    		data += k.getAvgRatio() + ",";
	    		data += k.getStdRatio() + ",";
	    		data += k.getTremble() + ",";
	    		data += k.getPause() + ",";
	    		data += k.getSmoothness() + ",";
	    		data += k.getName().replaceAll("\\s+", "");
	    		
	    		uf.writeToFile(data);
	    		output++;
	    	}
	    }
	    uf.closeWriteFile();
	    // Prints how many samples were read and how many rows passed the filter and were written.
	    System.out.println("Total: " + l.size() + ", Filtered:" + output);
	}
	
    // generate two-class feature file
	public static void generateToolFileBinary(Context c){
		// Writes one file, featureJ.arff, for each exercise index j. Each file has its own writer,
		// opened before the rows and closed at the end of the iteration.
		for(int j=0; j<Config.FITNESS_NUM; j++){
			UtilityFile uf = new UtilityFile();
			uf.initFile("feature" + j + ".arff", false);
	    	uf.rescan(c);
	    	
	    	// write class info
	    	String data = featureSet + "@ATTRIBUTE class  {0, 1}\n\n@DATA";
	    	uf.openWriteFile();
	    	uf.writeToFile(data);
	    	
			// open the raw data file
			UtilityFile u2 = new UtilityFile();
			u2.initFile("input.txt", true);
		    // input.txt is read again in every iteration of the outer loop.
		    List<DataModel> l = u2.readFromFile();
		    
		    HashSet<Integer> filter = new HashSet<Integer>();
		    for(int i=0; i<filterIdx.length; i++)
				filter.add(filterIdx[i]);
		    
		    for(int i=0; i<l.size()-1; i++){
		    	DataModel k = l.get(i);
		    	DataModel kNext = l.get(i+1);
		    	if(k.getTimeDuration() < 3.5 &&
		    			k.getName().equalsIgnoreCase(kNext.getName()) &&
		    			k.getSeqNum() < kNext.getSeqNum() &&
		    			k.getSeqNum() > 2 &&
		    			!filter.contains(i) && 
		    			k.getZeroCross() < 3 &&
		    			k.getNumSample() < 210
	                ){
		    		// The two conditions are complements, so each kept sample writes exactly one
		    		// row: 1 when its name matches exercise j, 0 otherwise.
		    		if(k.getName().equalsIgnoreCase(c.getString(Config.FITNESS_NAME[j]))){
		    		
		    		data = k.getTimeDuration() + ",";
		    		data += k.getMaxNorm() + ",";
		    		data += k.getSumNorm() + ",";
		    		data += k.getAvgNorm() + ",";
		    		data += k.getStdNorm() + ",";
		    		data += k.getMinNorm() + ",";
		    		data += k.getAvgRatio() + ",";
		    		data += k.getStdRatio() + ",";
		    		data += k.getTremble() + ",";
		    		data += k.getPause() + ",";
		    		data += k.getSmoothness() + ",";
		    		data += "1";
		    		uf.writeToFile(data);
		    		}
		    		
		    		if(!k.getName().equalsIgnoreCase(c.getString(Config.FITNESS_NAME[j]))){
		    		
		    		data = k.getTimeDuration() + ",";
		    		data += k.getMaxNorm() + ",";
		    		data += k.getSumNorm() + ",";
		    		data += k.getAvgNorm() + ",";
		    		data += k.getStdNorm() + ",";
		    		data += k.getMinNorm() + ",";
		    		data += k.getAvgRatio() + ",";
		    		data += k.getStdRatio() + ",";
		    		data += k.getTremble() + ",";
		    		data += k.getPause() + ",";
		    		data += k.getSmoothness() + ",";
		    		data += "0";
		    		uf.writeToFile(data);
		    		}
		    	}
		    }
		    uf.closeWriteFile();
		}
	}
}
