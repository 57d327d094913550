package mips64;

/**
 * A J-type instruction: a 26-bit offset.
*/
public class JTypeInst extends Instruction
{
    /** The offset, the low 26 bits as they stand in the word. */
    int offset = 0;

    /**
     * @return The offset, not yet sign-extended.
    */
    public int getOffset()
    {
        // Always 0 to 0x3ffffff as decoded; bit 25 is its sign.
        return offset;
    }
}
