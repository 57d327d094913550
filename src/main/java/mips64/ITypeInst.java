package mips64;

/**
 * An I-type instruction: a source register, a second register (the
 * destination, or the second operand of a branch or store) and a 16-bit
 * immediate.
*/
public class ITypeInst extends Instruction
{
    /** The source register, bits 25-21. */
    int rs = 0;
    /** The second register, bits 20-16. */
    int rt = 0;
    /** The immediate, the low 16 bits as they stand in the word. */
    int immed = 0;

    /**
     * @return The source register.
    */
    public int getRS()
    {
        return rs;
    }

    /**
     * @return The second register.
    */
    public int getRT()
    {
        return rt;
    }

    /**
     * @return The immediate, not yet extended.
    */
    public int getImmed()
    {
        // As decoded this is always 0 to 0xffff, so an immediate written as -3 reads here as
        // 0xfffd; the caller extends it.
        return immed;
    }
}
