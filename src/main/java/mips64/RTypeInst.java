package mips64;

/**
 * An R-type instruction: two source registers, a destination register
 * and a shift amount.
*/
public class RTypeInst extends Instruction
{
    /** The first source register, bits 25-21. */
    int rs = 0;
    /** The second source register, bits 20-16. */
    int rt = 0;
    /** The destination register, bits 15-11. */
    int rd = 0;
    /** The shift amount, bits 10-6. */
    int shamt = 0;

    /**
     * @return The first source register.
    */
    public int getRS()
    {
        return rs;
    }

    /**
     * @return The second source register.
    */
    public int getRT()
    {
        return rt;
    }

    /**
     * @return The destination register.
    */
    public int getRD()
    {
        return rd;
    }

    /**
     * @return The shift amount.
    */
    public int getShamt()
    {
        // 0 to 31 as decoded; bits 5-0 of the word are kept in no field, so the opcode alone picks
        // the operation.
        return shamt;
    }
}
