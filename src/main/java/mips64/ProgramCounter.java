package mips64;

/**
 * This class represents the program counter, the address of the next
 * instruction to fetch.
*/
public class ProgramCounter
{
    /**
     * The simulator.
    */
    PipelineSimulator simulator;
    /**
     * The address of the next instruction to fetch.
    */
    int pc = 0;

    /**
     * Create a program counter, starting at address 0, as a part of
     * simulator "sim".
     *
     * @param sim The overall simulator object.
    */
    public ProgramCounter(PipelineSimulator sim)
    {
        simulator = sim;
    }

    /**
     * @return The address of the next instruction to fetch.
    */
    public int getPC()
    {
        return pc;
    }

    /**
     * Hold while interlocked, else go to ID/EX's branch target for a taken
     * branch that is not squashed, else to the next word.
    */
    public void update()
    {
        // Holding keeps the same address for the next fetch while a stall lasts.
        if (simulator.isInterlocked()) return;

        IdExStage idEx = simulator.getIdExStage();
        // This runs after ID/EX has updated in this cycle; a squashed branch must not redirect
        // fetch.
        if (idEx.isBranchTaken() && !idEx.isSquashed())
            pc = idEx.getBranchTgt();
        else
            pc = pc + 4;
    }
}
