/*
 * Keeps one Result per fitness ID, from 0 to Config.FITNESS_NUM minus 1, and orders them by
 * probability, highest first.
 */
package com.obdenor.fitnessmate2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResultList {
	private List<Result> results;
	private Comparator<Result> comparator;

	public ResultList() {
		results = new ArrayList<Result>();
		// Before the first sort, list position equals fitness ID.
		for(int i=0; i<Config.FITNESS_NUM; i++)
			results.add(new Result(i));

		// 내림차순.. 
		comparator = new Comparator<Result>() {
			@Override
			public int compare(Result c1, Result c2) {
				return (c1.getProb() < c2.getProb()) ? 1 : (c1.getProb() > c2.getProb()) ? -1 : 0;
			}
		};
	}



	/**
	 * Indexes by list position, which matches the fitness ID only until sort reorders the list.
	 */
	public void setProb(int i, float prob) {
		results.get(i).setProb(prob);
	}

	/**
	 * Collections.sort is stable, so equal probabilities keep their earlier order.
	 */
	public void sort() {
		Collections.sort(results, comparator);
	}


	public float getProb(int i) {
		return results.get(i).getProb();
	}

	public int getFitnessID(int i) {
		return results.get(i).getFitenssID();
	}

	/**
	 * Meaningful only after sort; the second-place getters also need at least two entries.
	 */
	public int getMaxProbFitnessID() {
		return results.get(0).getFitenssID();
	}

	public float getMaxProb() {
		return results.get(0).getProb();
	}

	public float getSecondMaxProb() {
		return results.get(1).getProb();
	}

	public int getSecondMaxID() {
		return results.get(1).getFitenssID();
	}

	public List<Result> getAllResults() {
		return results;
	}
}
