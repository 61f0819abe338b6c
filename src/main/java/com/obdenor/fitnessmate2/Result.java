/*
 * Pairs a fitness ID with a probability that starts at 0; ResultList holds one per ID and sorts
 * them by probability.
 */
package com.obdenor.fitnessmate2;

class Result {
	private int fitnessID;
	private float prob;

	public Result(int fitnessID) {
		this.fitnessID = fitnessID;
		this.prob = 0;
	}

	public void setFitnessID(int fitnessID) {
		this.fitnessID = fitnessID;
	}

	public int getFitenssID() {
		return fitnessID;
	}

	public void setProb(float prob) {
		this.prob = prob;
	}

	public float getProb() {
		return prob;
	}
}
