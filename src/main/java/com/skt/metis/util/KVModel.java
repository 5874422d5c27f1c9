/*
 * Holds a string key, an optional string index and either one Double, a list of Doubles or a list
 * of strings, as a mutable serializable record. Each constructor fills only the fields it takes
 * and the rest stay null until a setter runs, so readers must null-check whichever fields their
 * constructor left unset.
 */
package com.skt.metis.util;

import java.io.Serializable;
import java.util.List;

/**
 * Generic key-value model.
 *
 */
public class KVModel implements Serializable {

    /**
     * Fixed serial version keeps serialized instances readable while the field layout stays
     * unchanged.
     */
    private static final long serialVersionUID = 3602912359259851174L;

    private String key;
    private String index;
    private Double value;
    private List<Double> values;
    /**
     * A list of strings, kept apart from values; only the string-list constructor and setValues2
     * fill it.
     */
    private List<String> values2;


    
    public KVModel(List<Double> values){
        // The list is kept by reference, so later changes by the caller show through getValues.
        this.values = values;
    }


    public KVModel(String key, Double value){
        this.key = key;
        this.value = value;
    }

    public KVModel(String key, List<Double> values){
        this.key = key;
        this.values = values;
    }

    public KVModel(String key, String index, List<Double> values) {
        this.key = key;
        this.index = index;
        this.values = values;
    }

    public KVModel(String key, String index, Double value, List<Double> values) {
        this.key = key;
        this.index = index;
        this.value = value;
        this.values = values;
    }
    
    public KVModel(Double value, List<String> strArry){
    	this.values2 = strArry;
    }

	public List<String> getValues2() {
		return values2;
	}

	public void setValues2(List<String> values2) {
		this.values2 = values2;
	}

	public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public List<Double> getValues() {
        return values;
    }

    public void setValues(List<Double> values) {
        this.values = values;
    }


	public Double getValue() {
		return value;
	}


	public void setValue(Double value) {
		this.value = value;
	}
    
    
}
