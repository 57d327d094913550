package mips64;

/**
 * An object of this class represents data that might either be an int
 * or a float.
*/
public class IntOrFloat
{
    /** The int variant. */
    int myInt;
    /** The float variant. */
    float myFloat;

    /**
     * Get the integer version of the data.
     *
     * @return The integer data.
    */
    public int getInt()
    {
        return myInt;
    }

    /**
     * Set the integer version of the data.
     *
     * @param newInt The new integer data.
    */
    public void setInt(int newInt)
    {
	myInt = newInt;
	return;
    }

    /**
     * Get the float version of the data.
     *
     * @return The float data.
    */
    public float getFloat()
    {
        return myFloat;
    }

    /**
     * Set the float version of the data.
     *
     * @param newFloat The new float data.
    */
    public void setFloat(float newFloat)
    {
	myFloat = newFloat;
	return;
    }
}
