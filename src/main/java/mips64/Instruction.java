package mips64;

/**
 * An object of this class represents one decoded MIPS64 instruction.
 * Its kind (RTypeInst, ITypeInst or JTypeInst) tells which fields it has.
*/
public abstract class Instruction
{
    /**
     * The instruction opcode, bits 31-26 of the instruction word.
    */
    int opcode = 0;

    /**
     * Get the opcode of this instruction.
     *
     * @return The opcode.
    */
    public int getOpcode()
    {
        // For a word decoded by Memory this is always 0 to 63, since it comes from an unsigned
        // shift.
        return opcode;
    }

    /**
     * Set the opcode of this instruction.
     *
     * @param newOpcode The new opcode.
    */
    public void setOpcode(int newOpcode)
    {
        opcode = newOpcode;
    }
}
