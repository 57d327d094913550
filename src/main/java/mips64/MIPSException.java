package mips64;

/**
 * This class allows us to generate our own exceptions so we can immediately
 * detect problems in the code we write for the MIPS64 Pipeline Simulator.
 *
*/
public class MIPSException extends RuntimeException
{

   /**
    * Create an exception with the string "msg".
   */
   public MIPSException(String msg)
   {
      super(msg);
   }

}
