/*
 * Holds one serializable result record: a long index, a string key, a double distance and an
 * optional array of points. Each constructor fills a different subset of these fields, and any
 * field it skips keeps Java's default of 0, 0.0 or null.
 */
package com.skt.metis.algs.classification.model;

import java.io.Serializable;

public class KMedoidDTWModel implements Serializable {
	
	private static final long serialVersionUID 
			= 9147357044509353583L;
	
	private long medoidIndex;
	private String key;
	
	private double distance;
	
	/**
	 * Stays null unless it is set by the four-argument constructor or by setPoints. The array is
	 * stored as passed in, so the caller and this object share it.
	 */
	private double[] points;
	
	public long getMedoidIndex () {
		return medoidIndex;
	}
	
	public void setMedoidIndex (long medoidIndex) {
		this.medoidIndex = medoidIndex;
	}
	
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public KMedoidDTWModel(long index, double distance) {
		this.medoidIndex = index;
		this.distance = distance;
	}
	

	public KMedoidDTWModel (String key, double distance) {
		this.key = key;
		this.distance = distance;
	}
	
	public KMedoidDTWModel (long index, String key, double distance) {
				
		this.medoidIndex = index;
		this.key = key;
		this.distance = distance;
	}
	
	public KMedoidDTWModel (long index, String key, double distance, double[] points) {
		
		this.medoidIndex = index;
		this.key = key;
		this.distance = distance;
		this.points = points;
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public double[] getPoints() {
		return points;
	}
	public void setPoints(double[] points) {
		this.points = points;
	}

}
