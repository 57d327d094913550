package mips64;

/**
 * This class allows us to create our own I/O exceptions so we can immediately
 * respond when something goes wrong.
 *
*/
public class MIPSIOException extends RuntimeException
{
   /**
    * Create an I/O exception with the string "msg".
   */
   public MIPSIOException(String msg)
   {
      super(msg);
   }
}
