package com.fenlerel.pdf;

import java.io.Serializable;

/**
 * {@code PDFObjectIdentifier} is a class representing an object identifier. 
 * It consists of two part: object number and generation number.
 */
public class PDFObjectIdentifier implements Serializable
{

	private static final long serialVersionUID = 1L;
	
    /**
	 * Creates an object identifier not specifying an object so it is invalid.
	 */
	public PDFObjectIdentifier()
	{
	}
	
	/**
	 * Creates an object identifier with given object and generation numbers.
	 * @param objectNumber object number
	 * @param generation generation number
	 */
	public PDFObjectIdentifier(int objectNumber, int generation)
	{
		// Any numbers are accepted; validity is checked only by isValid.
		mObject = objectNumber;
		mGeneration = generation;
	}
	
	/**
	 * Creates an identifier with the same object and generation numbers as given one.
	 * @param identifier identifier to copy
	 */
	public PDFObjectIdentifier(PDFObjectIdentifier identifier)
	{
		// identifier must not be null.
		mObject = identifier.mObject;
		mGeneration = identifier.mGeneration;
	}

	/**
	 * Makes this identifier name the given object, as the engine does for an object it creates.
	 */
	public void set(int objectNumber, int generation)
	{
		mObject = objectNumber;
		mGeneration = generation;
	}

	/**
	 * Gets object number.
	 * @return object number
	 */
	public int getObject() {
		return mObject;
	}
	
	/**
	 * Gets generation number.
	 * @return generation number
	 */
	public int getGeneration() {
		return mGeneration;
	}
	
	/**
	 * Checks if this identifier represents an object. 
	 * This identifier is valid if its object number is greater than zero.
	 * @return {@code true} if this identifier is valid, {@code false} otherwise
	 */
	public boolean isValid()
	{
		// Object numbers of 0 or below are invalid, including the default of 0; the generation
		// does not affect validity.
		return mObject > 0;
	}

	/**
	 * Equal when both numbers match; instances of subclasses compare by the same two numbers.
	 */
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof PDFObjectIdentifier)
				&& mObject == ((PDFObjectIdentifier)o).getObject()
				&& mGeneration == ((PDFObjectIdentifier)o).getGeneration();
	}

	@Override
	public int hashCode()
	{
		return 31 * mObject + mGeneration;
	}
	
	private int mObject = 0;
	private int mGeneration = 0;

}
