package com.telrelin.pedometer;

/**
 * Fixed-size window of doubles with the newest value at index 0. It starts as all zeros.
 */
public class ShiftRegister {

	public double[] register;

	public ShiftRegister(int size){
		register = new double[size];
	}


	//Shift the content of the register to the right, inserting the new element
	//and returning the shifted out element.
	public double shift(double in){

		// The size must be at least 1. Shifting d into [a,b,c] gives [d,a,b] and returns c.
		double shiftedOut = register[register.length-1];

		for(int i = register.length-1; i>=1; i--){

			register[i] = register[i-1];
		}
		register[0] = in;
		return shiftedOut;

	}
	
	//Set all elements in register to the same value.
	public void setAll(double setTo){

		for(int i = 0; i<=register.length-1; i++){

			register[i] = setTo;
		}
	}
	
	//Returns the average of all elements in register
	public double getAverage(){

		double average = 0;

		for(int i = 0; i<=register.length-1; i++){

			average += register[i];
		}

		// A size of 0 gives NaN.
		return average/register.length;
	}
}
