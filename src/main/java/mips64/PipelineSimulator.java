package mips64;

/**
 * The MIPS64 pipeline simulator: it creates the memory, the program counter
 * and the four pipeline stages, and steps them once per cycle until HALT
 * reaches the MEM/WB stage.
*/
public class PipelineSimulator
{
    /**
     * The memory, filled from the program image.
    */
    Memory memory;
    /**
     * The program counter.
    */
    ProgramCounter pcStage;
    /**
     * The pipeline stages.
    */
    IfIdStage ifId;
    IdExStage idEx;
    ExMemStage exMem;
    MemWbStage memWb;

    /**
     * If true, no trace and no forwarding messages are printed.
    */
    boolean quiet = false;
    /**
     * Set by EX/MEM while a load-use interlock holds.
    */
    boolean interlockALU = false;
    /**
     * Set by ID/EX while a branch waits for its operands.
    */
    boolean interlockBranch = false;
    /**
     * The number of cycles run.
    */
    int cycles = 0;

    /**
     * Create a simulator for the program image "fileName".
     *
     * @param fileName The program image.
     * @param quiet True to print no trace.
    */
    public PipelineSimulator(String fileName, boolean quiet)
    {
        this.quiet = quiet;
        // Memory comes first, so a bad image throws before any stage is built.
        memory = new Memory(fileName);
        pcStage = new ProgramCounter(this);
        ifId = new IfIdStage(this);
        idEx = new IdExStage(this);
        exMem = new ExMemStage(this);
        memWb = new MemWbStage(this);
    }

    public Memory getMemory() { return memory; }
    public ProgramCounter getPCStage() { return pcStage; }
    public IfIdStage getIfIdStage() { return ifId; }
    public IdExStage getIdExStage() { return idEx; }
    public ExMemStage getExMemStage() { return exMem; }
    public MemWbStage getMemWbStage() { return memWb; }
    public boolean getQuiet() { return quiet; }
    public boolean getInterlockALU() { return interlockALU; }
    public void setInterlockALU(boolean interlock) { interlockALU = interlock; }
    public void setInterlockBranch(boolean interlock) { interlockBranch = interlock; }

    /**
     * @return True while either interlock holds.
    */
    public boolean isInterlocked()
    {
        // While either holds, ProgramCounter leaves the PC as it is.
        return interlockALU || interlockBranch;
    }

    /**
     * Run until the MEM/WB stage is halted. Each stage reads the one before
     * it, so they are stepped from the last to the first.
    */
    public void run()
    {
        while (!memWb.isHalted())
        {
            memWb.update();
            exMem.update();
            idEx.update();
            ifId.update();
            // The PC steps last so it sees the branch decision ID/EX made in this same cycle.
            pcStage.update();
            // Counted after the step, so the first trace line is cycle 1.
            cycles++;

            // A line reads like "cycle 3: IF/ID 8 | ID/EX 4 | EX/MEM 0 | MEM/WB - squashed".
            if (!quiet)
                System.out.println("cycle " + cycles
                    + ": IF/ID " + stageText(ifId.getInstPC(), ifId.isSquashed())
                    + " | ID/EX " + stageText(idEx.getInstPC(), idEx.isSquashed())
                    + " | EX/MEM " + stageText(exMem.getInstPC(), exMem.isSquashed())
                    + " | MEM/WB " + stageText(memWb.instPC, memWb.isSquashed()));
        }
    }

    /**
     * @return The instruction address of a stage for the trace, marked if squashed.
    */
    private static String stageText(int instPC, boolean squashed)
    {
        // A negative address means the stage holds no instruction and is shown as "-".
        return (instPC < 0 ? "-" : String.valueOf(instPC)) + (squashed ? " squashed" : "");
    }

    /**
     * Print the cycle count, the non-zero registers and the memory words
     * that differ from the loaded image.
    */
    void printResults()
    {
        System.out.println("Halted after " + cycles + " cycles");
        // Zero registers are skipped, so a register written with 0 is not listed.
        for (int i = 0; i < IdExStage.REG_SIZE; i++)
            if (idEx.getIntRegister(i) != 0)
                System.out.println("R" + i + " = " + idEx.getIntRegister(i));
        // -0.0f compares equal to 0 and is skipped, while NaN is listed.
        for (int i = 0; i < IdExStage.REG_SIZE; i++)
            if (idEx.getFloatRegister(i) != 0)
                System.out.println("F" + i + " = " + idEx.getFloatRegister(i));
        // A word stored back with its loaded value is not listed.
        for (int i = 0; i < Memory.MEM_WORDS; i++)
            if (memory.words[i] != memory.loadedWords[i])
                System.out.println("Mem[" + (i * 4) + "] = " + memory.words[i]
                                   + " (as float " + Float.intBitsToFloat(memory.words[i]) + ")");
    }

    /**
     * Run the program image named by the first argument; "-q" after it
     * turns the trace off.
     *
     * @param args The command line.
    */
    public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.out.println("Usage: java -jar target/mips64.jar IMAGE [-q]");
            // Returns rather than calling System.exit, so a caller in the same JVM keeps running.
            return;
        }
        // Only MIPSIOException, from reading the image, is caught here.
        try
        {
            // Any second argument other than "-q" leaves the trace on; later arguments are
            // ignored.
            PipelineSimulator sim = new PipelineSimulator(args[0],
                args.length > 1 && args[1].equals("-q"));
            sim.run();
            sim.printResults();
        }
        catch (MIPSIOException e)
        {
            System.err.println("mips64: " + e.getMessage());
            System.exit(1);
        }
    }
}
