package mips64;

/**
 * This class represents the ID/EX pipeline stage of MIPS64 pipeline.
*/
public class IdExStage
{
    /**
     * The number of integer and floating point registers.
    */
    static int REG_SIZE = 32;

    /**
     * The simulator.
    */
    PipelineSimulator simulator;
    /**
     * The IF/ID pipeline stage.
    */
    IfIdStage ifId;

    /**
     * Holds integer registers.
    */
    int[] intRegs = new int[REG_SIZE];
    /**
     * Holds floating point registers.
    */
    float[] floatRegs = new float[REG_SIZE];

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
     * If true, this instruction should write a result into a register in
     * a future pipeline stage.
    */
    boolean shouldWriteback = false;
    /**
     * If true, this instruction works on floating point data.
    */
    boolean isFloat = false;
    /**
     * If true, a float ALU operation will occur at the EX stage.
    */
    boolean isFloatALU = false;
    /**
     * If true, this instruction is a load.
    */
    boolean isLoad = false;
    /**
     * If true, this instruction is a store.
    */
    boolean isStore = false;
    /**
     * The register to be written in a future pipeline stage.
    */
    int writeReg = -1;
    /**
     * The register which needs to be read.
    */
    int readRegA = -1;
    /**
     * The register which needs to be read.
    */
    int readRegB = -1;
    /**
     * The data read from readRegA.
    */
    IntOrFloat readDataA = new IntOrFloat();
    /**
     * The data read from readRegB.
    */
    IntOrFloat readDataB = new IntOrFloat();
    /**
     * The data from readRegA. (Integer form)
    */
    int regAData = -1;
    /**
     * The data from readRegB. (Integer form).
    */
    int regBData = -1;
    /**
     * If true, the immediate data should be used as an instruction operand.
    */
    boolean useImmediate = false;
    /**
     * The immediate data.
    */
    int immediate = -1;
    /**
     * The ALU operation.
    */
    ExMemStage.INT_ALU_OP intAluOp = ExMemStage.INT_ALU_OP.NOP;
    /**
     * The ALU operation.
    */
    ExMemStage.FP_ALU_OP fpAluOp = ExMemStage.FP_ALU_OP.NOP;

    /**
     * If true, a control flow instruction has been seen.
    */
    boolean branch = false;
    /**
     * If true, this is a branch instruction that is taken.
    */
    boolean branchTaken = false;
    /**
     * The target address of this branch instruction.
    */
    int branchTgt = 0;

    /**
     * The instruction opcode.
    */
    int opcode = -1;

    /**
     * The shift amount.
    */
    int shiftAmount = 0;

    /**
     * Create a new ID/EX pipeline stage as a part of simulator "sim".
     *
     * @param sim The overall simulator object.
    */
    public IdExStage(PipelineSimulator sim)
    {
        simulator = sim;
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
     * Check if this pipeline stage should write a result back to a register
     * file.
     *
     * @return True if pipeline stage should write back a result.
    */
    boolean getShouldWriteback()
    {
        return shouldWriteback;
    }

    /**
     * Check if this instruction works on floating point data.
     *
     * @return True if this is a floating point instruction.
    */
    boolean getIsFloat()
    {
        return isFloat;
    }

    /**
     * Check if a float ALU operation will occur at the EX stage.
     *
     * @return True if this instruction needs the float ALU.
    */
    boolean getIsFloatALU()
    {
        return isFloatALU;
    }

    /**
     * Check if this instruction is a load.
     *
     * @return True if this instruction is a load.
    */
    boolean getIsLoad()
    {
        return isLoad;
    }

    /**
     * Check if this instruction is a store.
     *
     * @return True if this instruction is a store.
    */
    boolean getIsStore()
    {
        return isStore;
    }

    /**
     * Get the register to be written to in the MEM/WB pipeline stage.
     *
     * @return The register number to be written in MEM/WB stage.
    */
    int getWriteReg()
    {
        return writeReg;
    }

    /**
     * Get the current contents of readDataA as an IntOrFloat.
     *
     * @return The data in readDataA.
    */
    IntOrFloat getReadDataA()
    {
        return readDataA;
    }

    /**
     * Get the current contents of readDataB as an IntOrFloat.
     *
     * @return The data in readDataB.
    */
    IntOrFloat getReadDataB()
    {
        return readDataB;
    }

    /**
     * Get the current register number to be read for operand A.
     *
     * @return The register number of readRegA.
    */
    int getReadRegA()
    {
        return readRegA;
    }

    /**
     * Get the current register number to be read for operand B.
     *
     * @return The register number of readRegB.
    */
    int getReadRegB() 
    {
	return readRegB;
    }

    /**
     * Check if this instruction should use the immediate data as an operand.
     *
     * @return True if immediate data should be used.
    */
    boolean getUseImmediate()
    {
	return useImmediate;
    }

    /**
     * Get the immediate field of the instruction.
     *
     * @return The instruction immediate field.
    */
    int getImmediate()
    {
	return immediate;
    }

    /**
     * Get the integer ALU operation to perform in EX stage.
     *
     * @return The integer IntALUOp.
    */
    ExMemStage.INT_ALU_OP getIntAluOp()
    {
        return intAluOp;
    }

    /**
     * Get the floating point ALU operation to perform in EX stage.
     *
     * @return The FPAluOp.
    */
    ExMemStage.FP_ALU_OP getFPAluOp()
    {
        return fpAluOp;
    }

    /** Is the current instruction is a branch? 
     * @return true if current instruction is a branch
     */ 
    public boolean isBranch() { return branch; }

    /** Is the current instruction a branch that is taken? 
     * @return true if current instruction is a branch that is taken
     */ 
    public boolean isBranchTaken() { return branchTaken; }

    /** Return the computed branch target address. 
     * @return branch target address
     */ 
    public int getBranchTgt() { return branchTgt; }

    /** Return the opcode of the current instruction in this stage.
     * @return opcode for current instruction
     */ 
    public int getOpcode() { return opcode; }

    /** Return the shift amount field of the current instruction in this stage.  
     * @return shift amount value
     */ 
    public int getShiftAmount() { return shiftAmount; }

    /**
     * Set the floating point register specified by regNum to value data.
     *
     * @param regNum The register to write
     * @param data The float data to write into register
    */
    public void setFloatRegister(int regNum, float data)
    {
	// Register 0 is accepted and stored here, unlike setIntRegister, so float register 0 can hold
	// any value.
	if (regNum < 0 || regNum > REG_SIZE - 1) 
	    throw new MIPSException("setFloatRegister: invalidRegNum");

	// We don't care about register 0, so we'll let them write to it.
	floatRegs[regNum] = data;
	return;
    }

    /**
     * Set the integer-type register specified by regNum to value data.
     *
     * @param regNum The register to write
     * @param data The int data to write into register
    */
    public void setIntRegister(int regNum, int data)
    {
	if (regNum < 0 || regNum > REG_SIZE - 1) 
	    throw new MIPSException("setIntRegister: invalidRegNum");

	// Writes to register 0 are ignored.
        if (regNum == 0) return;

	intRegs[regNum] = data;
	return;
    }

    /**
     * Get the data of the floating point register specified by regNum.
     *
     * @param regNum The register to read
     * @return The data in the specified register
    */
    public float getFloatRegister(int regNum)
    {
	if (regNum < 0 || regNum > REG_SIZE - 1) 
	    throw new MIPSException("getFloatRegister: invalidRegNum");

	return floatRegs[regNum];
    }

    /**
     * Get the data of the integer-type register specified by regNum.
     *
     * @param regNum The register to read
     * @return The data in the specified register
    */
    public int getIntRegister(int regNum)
    {
	// The message names getFloatRegister although this reads the integer file; the range check is
	// the same, 0 to 31.
	if (regNum < 0 || regNum > REG_SIZE - 1) 
	    throw new MIPSException("getFloatRegister: invalidRegNum");

	return intRegs[regNum];
    }

    /**
     * Check whether this instruction writes a result back to a register.
     *
     * @param opcode The opcode of this instruction.
    */
    private boolean doesInstWriteback(int opcode)
    {
	switch (opcode)
	{
	  // Opcodes 0 and 2 are loads, so they write a register even though they use memory.
	  case 0: return true;
	  case 2: return true;

	  case 4: return true;
	  case 5: return true;
	  case 6: return true;
	  case 7: return true;
	  case 8: return true;
	  case 9: return true;

	  case 10: return true;
	  case 11: return true;
	  case 12: return true;
	  case 13: return true;
	  case 14: return true;

	  case 15: return true;
	  case 16: return true;
	  case 17: return true;

	  case 18: return true;
	  case 19: return true;
	  case 20: return true;
	  case 21: return true;
	  case 22: return true;

	  case 23: return true;
	  case 24: return true;
	  case 25: return true;

	  case 26: return true;
	  case 27: return true;
	  case 28: return true;
	  case 29: return true;

	  case 44: return true;
	  case 45: return true;

	  default: return false;
	}
    }

    /**
     * Check whether this instruction works on floating point data.
     *
     * @param opcode The opcode of this instruction.
    */
    private boolean isInstFloat(int opcode)
    {
	switch (opcode)
	{
	  case 2: return true;
	  case 3: return true;

	  case 18: return true;
	  case 19: return true;
	  case 20: return true;
	  case 21: return true;
	  case 22: return true;

	  case 23: return true;
	  case 24: return true;
	  case 25: return true;

	  case 26: return true;
	  case 27: return true;
	  case 28: return true;
	  case 29: return true;

	  case 38: return true;
	  case 39: return true;

	  case 44: return true;

	  default: return false;
	}
    }

    /**
     * Check whether this instruction needs a float (FP) ALU operation.
     *
     * @param opcode The opcode of this instruction.
    */
    private boolean isInstFloatALU(int opcode)
    {
	switch (opcode)
	{
	  case 18: return true;
	  case 19: return true;
	  case 20: return true;
	  case 21: return true;
	  case 22: return true;

	  case 23: return true;
	  case 24: return true;
	  case 25: return true;

	  case 26: return true;
	  case 27: return true;
	  case 28: return true;
	  case 29: return true;

	  default: return false;
	}
    }

    /**
     * Check whether this instruction is a load.
     *
     * @param opcode The opcode of this instruction.
    */
    private boolean isInstLoad(int opcode)
    {
	switch (opcode)
	{
	  case 0: return true;
	  case 2: return true;

	  default: return false;
	}
    }

    /**
     * Check whether this instruction is a store.
     *
     * @param opcode The opcode of this instruction.
    */
    private boolean isInstStore(int opcode)
    {
	switch (opcode)
	{
	  case 1: return true;
	  case 3: return true;

	  default: return false;
	}
    }

    /**
     * Check whether this instruction may change the PC
     * (a branch or a jump).
     *
     * @param opcode The opcode of this instruction.
    */
    private boolean isControlFlow(int opcode)
    {
	switch (opcode)
	{
	  case 32: return true;
	  case 33: return true;
	  case 34: return true;
	  case 35: return true;
	  case 36: return true;
	  case 37: return true;

	  case 40: return true;
	  case 41: return true;
	  case 42: return true;
	  case 43: return true;

	  default: return false;
	}
    }

    /**
     * Check whether this instruction is a conditional branch
     * (one of the six).
     *
     * @param opcode The opcode of this instruction.
    */
    private boolean isBranchOpcode(int opcode)
    {
	switch (opcode)
	{
	  case 32: return true;
	  case 33: return true;
	  case 34: return true;
	  case 35: return true;
	  case 36: return true;
	  case 37: return true;

	  default: return false;
	}
    }

    /**
     * Get the arithmetic operation in an I-Type instruction.
     *
     * @param opcode The opcode of this instruction.
    */
    private void getIInstALUOps(int opcode)
    {
        fpAluOp = ExMemStage.FP_ALU_OP.NOP;

	switch (opcode)
	{
	  // loads, stores and add immediate
	  case 0:
	  case 1:
	  case 2:
	  case 3:
	  case 5:
	    intAluOp = ExMemStage.INT_ALU_OP.ADD; break;

	  case 10:
	    intAluOp = ExMemStage.INT_ALU_OP.AND; break;

	  case 12:
	    intAluOp = ExMemStage.INT_ALU_OP.OR; break;

	  case 14:
	    intAluOp = ExMemStage.INT_ALU_OP.XOR; break;

	  // Just to document all branches and register jumps
	  case 32:
	  case 33:
	  case 34:
	  case 35:
	  case 36:
	  case 37:
	  case 41:
	  case 43:
	    intAluOp = ExMemStage.INT_ALU_OP.NOP; break;

	  // An I-type opcode outside the listed cases stops the simulator with an exception.
	  default:
	    throw new MIPSException("getIInstALUOps: bad I-type");
	}
    }

    /**
     * Get the arithmetic operation in an R-Type instruction.
     *
     * @param opcode The opcode of this instruction.
    */
    private void getRInstALUOps(int opcode)
    {
        fpAluOp = ExMemStage.FP_ALU_OP.NOP;

	switch (opcode)
	{
	  case 4:
	    intAluOp = ExMemStage.INT_ALU_OP.ADD; break;

	  case 6:
	    intAluOp = ExMemStage.INT_ALU_OP.SUB; break;

	  case 7:
	    intAluOp = ExMemStage.INT_ALU_OP.MUL; break;

	  case 8:
	    intAluOp = ExMemStage.INT_ALU_OP.DIV; break;

	  case 9:
	    intAluOp = ExMemStage.INT_ALU_OP.AND; break;

	  case 11:
	    intAluOp = ExMemStage.INT_ALU_OP.OR; break;

	  case 13:
	    intAluOp = ExMemStage.INT_ALU_OP.XOR; break;

	  case 15:
	    intAluOp = ExMemStage.INT_ALU_OP.SLL; break;

	  case 16:
	    intAluOp = ExMemStage.INT_ALU_OP.SRL; break;

	  case 17:
	    intAluOp = ExMemStage.INT_ALU_OP.SRA; break;

	  // Just to document all non-ALU R-type instructions....
	  case 38:
	  case 39:
	  case 44:
	  case 45:
	  case 62:
	    intAluOp = ExMemStage.INT_ALU_OP.NOP;
	    break;

	  // Anything not matched above must be a float opcode 18 to 29, or this throws.
	  default:
	    intAluOp = ExMemStage.INT_ALU_OP.NOP;
	    switch(opcode)
	    {
	      case 18:
		fpAluOp = ExMemStage.FP_ALU_OP.ADD; break;

	      case 19:
		fpAluOp = ExMemStage.FP_ALU_OP.SUB; break;

	      case 20:
		fpAluOp = ExMemStage.FP_ALU_OP.MUL; break;

	      case 21:
		fpAluOp = ExMemStage.FP_ALU_OP.DIV; break;

	      case 22:
		fpAluOp = ExMemStage.FP_ALU_OP.CVTS; break;

	      case 23:
		fpAluOp = ExMemStage.FP_ALU_OP.CVTW; break;

	      case 24:
		fpAluOp = ExMemStage.FP_ALU_OP.LT; break;

	      case 25:
		fpAluOp = ExMemStage.FP_ALU_OP.LE; break;

	      case 26:
		fpAluOp = ExMemStage.FP_ALU_OP.GT; break;

	      case 27:
		fpAluOp = ExMemStage.FP_ALU_OP.GE; break;

	      case 28:
		fpAluOp = ExMemStage.FP_ALU_OP.EQ; break;

	      case 29:
		fpAluOp = ExMemStage.FP_ALU_OP.NEQ; break;

	      default:
		throw new MIPSException("getRInstALUOps: bad I-type");
	    }
	}
    }

    /**
     * Should forwarding logic from the ExMem stage be used for
     * register regNum?
     *
     * @param regNum The register number to check forwarding for.
     * @return True if forwarding should be used for the register.
    */
    private boolean shouldForwardIntAheadOne(int regNum)
    {
	ExMemStage exMem = simulator.getExMemStage();
	if (!exMem.isSquashed() && exMem.getShouldWriteback())
	{
	    if (exMem.getIsFloat()) return false;
	    if (exMem.getWriteReg() != regNum) return false;

	    return true;
	}
	else
	{
	    return false;
	}
    }

    /**
     * Get forward data from the ExMem stage to be used for
     * register regNum. This function gets invoked only if
     * shouldForwardIntAheadOne returns true for register regNum.
     * A load in the ExMem stage is not supported and throws.
     *
     * @param regNum The register number to check forwarding for.
     * @return The data to be forwarded.
    */
    private int getIntForwardDataAheadOne(int regNum)
    {
	if (!simulator.getQuiet()) 
	    System.out.println("Forwarding for branch1 R" + regNum + "to oper " + instPC);

	ExMemStage exMem = simulator.getExMemStage();
	// Load data is not ready in EX/MEM, so a load followed by a branch must be caught by the
	// interlock first or this throws.
	if (exMem.getIsLoad())
	    throw new MIPSException("oh shoot, don't handle load followed by branch");

	return exMem.getAluData().getInt();
    }

    /**
     * Should forwarding logic from the MemWB stage be used for
     * integer register regNum?
     *
     * @param regNum The register number to check forwarding for.
     * @return True if forwarding should be used for the register.
    */
    private boolean shouldForwardIntAheadTwo(int regNum)
    {
	MemWbStage memWb = simulator.getMemWbStage();
	if (!memWb.isSquashed() && memWb.getShouldWriteback())
	{
	    if (memWb.getIsFloat()) return false;
	    if (memWb.getWriteReg() != regNum) return false;

	    return true;
	}
	else
	{
	    return false;
	}
    }

    /**
     * Get forward data from the MEM/WB stage to be used for
     * integer register regNum. This function gets invoked only if
     * shouldForwardIntAheadTwo returns true for register regNum.
     *
     * @param regNum The register number to check forwarding for.
     * @return The data to be forwarded.
    */
    private int getIntForwardDataAheadTwo(int regNum)
    {
	if (!simulator.getQuiet()) System.out.println("Forwarding1 R" + regNum + "to oper " + instPC);
	MemWbStage memWb = simulator.getMemWbStage();
	// A load's result comes from memory data; every other instruction forwards its ALU result.
	if (memWb.getIsLoad())
        {
		return memWb.getMemData().getInt(); 
        }
	else
        {
		return memWb.getAluData().getInt(); 
        }
    }

    /**
     * Should forwarding logic from the WB stage's "Old" state be used for
     * integer register regNum?
     *
     * @param regNum The register number to check forwarding for.
     * @return True if forwarding should be used for the register.
    */
    private boolean shouldForwardIntAheadThree(int regNum)
    {
	MemWbStage memWb = simulator.getMemWbStage();
	// Get the old stuff from MEM/WB stage because I am deeper in pipeline.
	if (!memWb.getOldShouldWriteback() || memWb.getOldIsFloat()) return false;
	if (memWb.getOldWriteReg() != regNum) return false;

	return true;
    }

    /**
     * Get forward data from the WB stage's "Old" state to be used for
     * integer register regNum. This function gets invoked only if
     * shouldForwardIntAheadThree returns true for register regNum.
     *
     * @param regNum The register number to check forwarding for.
     * @return The data to be forwarded.
    */
    private int getIntForwardDataAheadThree(int regNum)
    {
	if (!simulator.getQuiet()) 
	    System.out.println("Forwarding2 R" + regNum + "to oper " + instPC);

	MemWbStage memWb = simulator.getMemWbStage();
	// Get the old stuff from MEM/WB stage because I am deeper in pipeline.

	// Simple: just return the old data from the pipeline stage.  Need not
	// worry about load or ALU here. 
	return memWb.getOldData().getInt();
    }

    /**
     * Set branch-related data for this instruction if it is a
     * branch of some type.
     * 
     * @param opcode The opcode of this instruction.
    */
    private void calculateIBranchResult( int opcode )
    {
	// Nothing to do unless this instruction can change the PC.
	if (!isControlFlow(opcode)) return;

	branch = true;

	int inA;
	int inB;

        // initialize just in case neither branch below happens
	inA = readDataA.getInt();
	inB = readDataB.getInt();

	// Determine if we should get forwarded data A...

	// What is the most recent in the pipeline for reading?
	if (shouldForwardIntAheadOne(readRegA))
	    inA = getIntForwardDataAheadOne(readRegA);
	else if (shouldForwardIntAheadTwo(readRegA))
	    inA = getIntForwardDataAheadTwo(readRegA);
	else if (shouldForwardIntAheadThree(readRegA))
	    inA = getIntForwardDataAheadThree(readRegA);
	else
	    inA = readDataA.getInt();

	// Determine if we should get forwarded data B...

	// What is the most recent in the pipeline for reading?
	if (shouldForwardIntAheadOne(readRegB))
	    inB = getIntForwardDataAheadOne(readRegB);
	else if (shouldForwardIntAheadTwo(readRegB))
	    inB = getIntForwardDataAheadTwo(readRegB);
	else if (shouldForwardIntAheadThree(readRegB))
	    inB = getIntForwardDataAheadThree(readRegB);
	else
	    inB = readDataB.getInt();

	boolean result = false;
	switch ( opcode ) {

	  // Opcodes 34 to 37 compare operand A with zero only; operand B is ignored for them.
	  case 32:
	    result = (inA == inB);
	    break;
	  case 33:
	    result = (inA != inB);
	    break;
	  case 34:
	    result = (inA < 0);
	    break;
	  case 35:
	    result = (inA <= 0);
	    break;
	  case 36:
	    result = (inA > 0);
	    break;
	  case 37:
	    result = (inA >= 0);
	    break;
	  // register jumps are always taken
	  case 41:
	  case 43:
	    result = true;
	    break;
	  default:
	    break;
	}

	branchTaken = result;

        int offset = immediate;

	// register jumps go to the address held in operand A
	if(opcode == 41 || opcode == 43)
	{
		// Chosen so the shared formula below yields inA itself: instPC + 4 + (inA - instPC - 4) =
		// inA.
		offset = inA - (instPC+4);
	}

	// Targets are relative to the following instruction, for example instPC 100 with immediate 8
	// gives 112.
	branchTgt = instPC + 4 + offset; 
    }

    /**
     * Does register regNum need an interlock because the ExMem stage
     * will write it?
     *
     * @param regNum The register number to check.
     * @return True if an interlock is needed for the register.
    */
    private boolean needsInterlockIntAheadOne(int regNum)
    {
	ExMemStage exMem = simulator.getExMemStage();
	if (!exMem.isSquashed() && exMem.getShouldWriteback())
	{
	    if (exMem.getIsFloat()) return false;
	    if (exMem.getWriteReg() != regNum) return false;

	    return true;
	}
	else
	{
	    return false;
	}
    }

    /**
     * Does integer register regNum need an interlock because a load
     * in the MemWB stage will write it?
     *
     * @param regNum The register number to check.
     * @return True if an interlock is needed for the register.
    */
    private boolean needsInterlockIntAheadTwo(int regNum)
    {
	MemWbStage memWb = simulator.getMemWbStage();
	if (!memWb.isSquashed() && memWb.getShouldWriteback())
	{
	    if (memWb.getIsFloat()) return false;
	    if (memWb.getWriteReg() != regNum) return false;
            // Only a load in MEM/WB forces a stall; an ALU result there can be forwarded.
            if (memWb.isLoad) 
	      return true;
            else
	      return false;

	}
	else
	{
	    return false;
	}
    }

    /**
     * Determines whether we should interlock this instruction, as it
     * is a branch and needs some data forwarded.
     *
     * @param inst The instruction to check.
     * @return True if the instruction must be interlocked.
     */
    private boolean shouldBranchInterlock(Instruction inst)
    {
          int reg1=0;
          int reg2=0;

          int opcode = inst.getOpcode();

          // beq, bne, or any others that have two operands to check
          if( isBranchOpcode(opcode) )
          {
              // Conditional branches compare two registers, rs and rt.
              ITypeInst iInst = (ITypeInst)inst;
              reg1 = iInst.getRS();
              reg2 = iInst.getRT();
          }
          // has only one operand
          else if(opcode == 41 || opcode == 43)
          {
              // Register jumps read only rs; rt is treated as register 0.
              ITypeInst iInst = (ITypeInst)inst;
              reg1 = iInst.getRS();
              reg2 = 0;
          }

          // Register 0 is used for unused operands; a write to register 0 never writes back, so
          // it causes no stall.
          if(!(needsInterlockIntAheadOne(reg1) || needsInterlockIntAheadOne(reg2) ||
                needsInterlockIntAheadTwo(reg1) || needsInterlockIntAheadTwo(reg2)))
            return false;

          return true;
    }


  public void update()
  {
    // Do nothing if we're halted.
    if (halted)
      return;

    // While the ALU interlock holds, the decoded instruction stays and its operands are re-read,
    // so a result written back during the stall is seen next cycle.
    if (simulator.getInterlockALU()) {
       readDataA.setInt(getIntRegister(readRegA));
       readDataB.setInt(getIntRegister(readRegB));
       readDataA.setFloat(getFloatRegister(readRegA));
       readDataB.setFloat(getFloatRegister(readRegB));
       regAData = getIntRegister(readRegA);
       regBData = getIntRegister(readRegB);
       return;
    }

    // Copy over inputs
    ifId = simulator.getIfIdStage();
    Instruction inst = ifId.getInstruction();
    opcode = inst.getOpcode();

    // The branch interlock is checked before halted, squashed and instPC are copied, so a stalled
    // cycle leaves those from the previous instruction and only marks this stage squashed.
    if (shouldBranchInterlock(inst))
    {
           simulator.setInterlockBranch(true);
           squashed = true;
           return;
    }
    else
           simulator.setInterlockBranch(false); // turn off interlock

    halted = ifId.isHalted();
    squashed = ifId.isSquashed();
    instPC = ifId.getInstPC();

    // We might need the instruction to compute some of the pipeline signals...
    shouldWriteback = doesInstWriteback(opcode);
    isFloat = isInstFloat(opcode);
    isFloatALU = isInstFloatALU(opcode);
    isLoad = isInstLoad(opcode);
    isStore = isInstStore(opcode);

    // Cleared every cycle so the flags of an earlier branch never leak into a later instruction.
    branch = false;
    branchTaken = false;

    if (inst instanceof ITypeInst)
    {
      ITypeInst iInst = (ITypeInst) inst;

      writeReg = iInst.getRT();
      readRegA = iInst.getRS();
      readRegB = iInst.getRT();

      // The base register of a float load or store is an integer register.
      if (isFloat)
      {
	readDataA.setInt(getIntRegister(readRegA));
	readDataB.setFloat(getFloatRegister(readRegB));
      }
      else
      {
	readDataA.setInt(getIntRegister(readRegA));
	readDataB.setInt(getIntRegister(readRegB));
        regAData = getIntRegister(readRegA);
        regBData = getIntRegister(readRegB);
      }

      useImmediate = true;
      immediate = iInst.getImmed();

      // sign/zero extend... the logical immediates need zero extension!
      if (opcode != 10 &&
          opcode != 12 &&
          opcode != 14)
      {
        // Shift left then arithmetic right by 16 sign-extends the low half, for example 0xFFFF
        // becomes -1 and 0x7FFF stays 32767.
        immediate = (immediate << 16) >> 16;
      }

      // Compute a branch result if this is a branch...
      calculateIBranchResult(opcode);

      getIInstALUOps(opcode);
    }
    else if (inst instanceof RTypeInst)
    {
      RTypeInst rInst = (RTypeInst) inst;

      writeReg = rInst.getRD();
      readRegA = rInst.getRS();
      readRegB = rInst.getRT();

      if (isFloat)
      {
	readDataA.setFloat(getFloatRegister(readRegA));
	readDataB.setFloat(getFloatRegister(readRegB));
      }
      else
      {
	readDataA.setInt(getIntRegister(readRegA));
	readDataB.setInt(getIntRegister(readRegB));
        regAData = getIntRegister(readRegA);
        regBData = getIntRegister(readRegB);
      }

      useImmediate = false;
      immediate = 0;
      shiftAmount = rInst.getShamt();

      getRInstALUOps(opcode);
    }
    else if (inst instanceof JTypeInst)
    {
      JTypeInst jInst = (JTypeInst) inst;

      writeReg = -1;
      readRegA = -1;
      readRegB = -1;
      readDataA.setInt(0);
      readDataB.setInt(0);
      regAData = 0;
      regBData = 0;

      useImmediate = false;
      immediate = jInst.getOffset();

      // sign extend the 26-bit offset
      immediate = (immediate << 6) >> 6;

      // Check if this is a jump
      if (isControlFlow(opcode))
      {
	branchTaken = true;
        branch = true;
        branchTgt = instPC + 4 + immediate;
      }

      intAluOp = ExMemStage.INT_ALU_OP.NOP;
      fpAluOp =  ExMemStage.FP_ALU_OP.NOP;
    }
    else
    {
      throw new MIPSException("IdExStage update: bad inst type");
    }

    // Writes to R0 are ignored, so they are neither written back nor forwarded.
    if (writeReg == 0 && !isFloat) shouldWriteback = false;

    // A squashed instruction never links or redirects, even when its fields decoded as a taken
    // branch.
    if (branchTaken && !squashed)
    {
	// Put the address of the next instruction in RA for linking jumps,
	// then squash the instruction fetched after this one.
	if (opcode == 42 || opcode == 43)
	  setIntRegister(31, instPC + 4);
	// The instruction already fetched behind a taken branch is discarded in the next IF/ID update.
	ifId.setNextSquashed(true);
    }
  }
}
