package mips64;

/**
 * This class represents the IF/ID pipeline stage of MIPS64 pipeline.
*/
public class IfIdStage
{
    /**
     * The simulator.
    */
    PipelineSimulator simulator;
    /**
     * The PC stage.
     */
    ProgramCounter pc;


    // Pipeline signals that go in and out of this class
    // --------------------------------------------------
    // Notice everything that goes out also comes in. This way, each pipeline
    // stage keeps its current input pipeline signals along with the output
    // signals on each cycle.
    /**
     * If true, this pipeline stage is in halted mode
    */
    boolean halted = false;
    /**
     * If true, the instruction in this stage has been squashed.
    */
    boolean squashed = true;
    /**
     * The address PC of this instruction.
    */
    int instPC = -1;
    /**
     * The instruction opcode.
    */
    int opcode = 0;

    /**
     * Set to true when the ID/EX stage determines the next instruction
     * should be killed/squashed
     */
    boolean nextSquashed = false; 

    Instruction inst;

    /**
     * Create a new IF/ID pipeline stage as a part of simulator "sim".
     *
     * @param sim The overall simulator object.
    */
    public IfIdStage(PipelineSimulator sim)
    {
	simulator = sim;
	//create placeholder inst
	inst = new RTypeInst();
	// The placeholder uses opcode 62, decoded later as an R-type with no ALU operation.
	inst.setOpcode(62);
    }

    /**
     * Check if this pipeline stage is halted, that is, there are no more
     * instructions to process.
     *
     * @return True if this pipeline stage is halted.
    */
    boolean isHalted()
    {
        return halted;
    }

    /**
     * Set the halted status of this pipeline stage.
     *
     * @param halt True indicates this stage is halted.
     * The default is false.
    */
    void setHalted(boolean halt)
    {
        halted = halt;
    }

    /**
     * Check if this pipeline stage is squashed, that is, there is
     * no valid instruction at this stage for this cycle.
     *
     * @return True if this pipeline stage is squashed.
    */
    boolean isSquashed()
    {
        return squashed;
    }

    /**
     * Set the squashed status of this pipeline stage.
     *
     * @param squash True indicates this stage is squashed.
     * The default is true.
    */
    void setSquashed(boolean squash)
    {
	squashed = squash;
    }

    /** Set the nextSquashed field to the argument value.
     * @param squash True indicates the next stage (next cycle) should be squashed
     */
    void setNextSquashed(boolean squash) { nextSquashed = squash; }

    /**
     * Get the address of the instruction currently being processed
     * in this pipeline stage.
     *
     * @return The instruction address.
    */
    int getInstPC()
    {
        return instPC;
    }

    /**
     * Get the instruction currently being processed
     * in this pipeline stage.
     *
     * @return The current instruction.
    */
    public Instruction getInstruction() {return inst; }

    /**
     * Return true if the given instruction is a halt instruction.
     * @param inst The instruction to check
     * @return true if this instruction is a halt instruction
     */ 
    boolean isHaltInst(Instruction inst)
    {
	// Only a J-type instruction with opcode 63 counts as a halt.
	if (!(inst instanceof JTypeInst))  return false;
	return (inst.getOpcode() == 63); 
    }


    public void update()
    {
	// Do nothing if we're halted.
	if (halted) return;

	// Do nothing if we're interlocked.
	if (simulator.isInterlocked()) return;

	// ----------------
	// Pipeline section
	// ----------------

	// Squash this instruction if a taken branch requested it.
	if (nextSquashed)
	{
	   squashed = true;
	   nextSquashed = false;
	}
	else squashed = false;

	pc = simulator.getPCStage();
	instPC  = pc.getPC();
	inst = simulator.getMemory().getInstAtAddr(instPC);
	opcode = inst.getOpcode();
	// A halt that has been squashed does not stop the pipeline.
	halted = (isHaltInst(inst) && !squashed);
    }
}
