package mips64;

public class ExMemStage {
	// reference to the main simulator
	PipelineSimulator simulator;
    // reference to the ID/EX stage feeding this one
	IdExStage idEx;

	public enum INT_ALU_OP {
		NOP,
		ADD,
		SUB,
		MUL,
		DIV,
		AND,
		OR,
		XOR,
		SLL,
		SRL,
		SRA
	}

	public enum FP_ALU_OP {
		NOP,
		ADD,
		SUB,
		MUL,
		DIV,
		EQ,
		LT,
		LE,
		GT,
		GE,
		NEQ,
		CVTW,
		CVTS
	}
	
	// ========== data values from preexec ==========
	// aluIntOutput
	int aluIntData = -1;
	// output of forwarding mux for outgoing integer data
	int storeIntData = -1;
	// ========== inputs from IdEx ==========
	// "halted" flag set by last instruction
	boolean halted = false;
	// "squashed" flag inherited from IdEx to prevent later updating
	// (just pass down the pipe)
	boolean squashed = true;
	// instruction PC (for debugging)
	int instPC = -1;
	int opcode = 0;
	// selected control signals from idex
	// flag indicating whether should writeback
	boolean shouldWriteback = false;
	// flag indicating whether the current instruction is a floating-point op
	boolean isFloat = false;
	// flag indicating whether write-back data comes from memory (load)
	// op, rather than being the ALUoutput
	boolean isLoad = false;
	// flag indicating whether the current instruction is a store
	boolean isStore = false;
	// the ALU output, as int or float
	IntOrFloat aluData =  new IntOrFloat();
	// destination register for writeback
	int writeReg = -1;
	// the pre-selected outgoing data to forward to memory stage if needed (for stores) 
	IntOrFloat storeData = new IntOrFloat();

	//Sets up a reference to the simulator on this object
	public ExMemStage(PipelineSimulator sim)
	{
		simulator = sim;
	}
	
	// ========== supply control flow info to other stages ==========
	boolean isHalted() 
	{
		return halted;
	}
	
	void setHalted(boolean halt)
	{
		halted = halt;
	}
	
	boolean isSquashed()
	{
		return squashed;
	}
	void setSquashed(boolean squash)
	{
		squashed = squash;
	}
	
	// for debugging at memstage
	int getInstPC()
	{
		return instPC;
	}
	// for decoding at wbstage
	boolean getShouldWriteback() 
	{
		return shouldWriteback;
	}
	
	// for decoding at memstage
	boolean getIsFloat()
	{
		return isFloat;
	}
	boolean getIsLoad()
	{
		return isLoad;
	}
	boolean getIsStore()
	{
		return isStore;
	}
	
	// data values at wbstage
	IntOrFloat getAluData() 
	{
		return aluData;
	}
	/**
	 * This returns a new IntOrFloat holding both the int and float views, so a later stage can
	 * hold the value after this latch is overwritten on the next cycle.
	 */
	IntOrFloat copyAluData()
	{
		IntOrFloat newData =  new IntOrFloat();
		newData.setInt(aluData.getInt());
		newData.setFloat(aluData.getFloat());
		return newData;
	}

	int getWriteReg()
	{
		return writeReg;
	}

	// ========== data values for memstage ==========
	IntOrFloat getStoreData() 
	{
		return storeData;
	}
	/**
	 * This is the same copy as copyAluData, for the outgoing store value.
	 */
	IntOrFloat copyStoreData()
	{
	    IntOrFloat newData = new IntOrFloat();
	    newData.setInt(storeData.getInt());
	    newData.setFloat(storeData.getFloat());
	    return newData;
	}

	// ============ internal classes and helpers for execution ============
	// Forwarded data can come from the instruction currently in MEM/WB
	// (one ahead: ALU data, or memory data for loads) or from the
	// instruction that just left it (two ahead: its old data).
	// Note that data from both could be involved in the same
	// operation, so each input is checked separately.
	
	// forward an int from one ahead if it is a valid, non-squashed
	// int writeback to the requested register
	private boolean shouldForwardIntAheadOne(int regNum)
	{
		MemWbStage memWb = simulator.getMemWbStage();
		// skip squashed ops and ops that don't write back
		if (!memWb.isSquashed() && memWb.getShouldWriteback())
		{
			if (memWb.getIsFloat())
			{
				// it's a float so don't care!
				return false;
			}
			
			if (memWb.getWriteReg() != regNum)
			{
				// needed a different reg, so no worries!
				return false;
			}
			
			return true;
		}
		return false;
	}
    // ONLY CALLED IF YOU KNOW FORWARDING WILL SUCCEED!!!
	private int getIntForwardDataAheadOne(int regNum)
	{
		if (!simulator.getQuiet())
		{
			System.out.println("Forwarding1 R" + regNum + "to oper " + instPC);
		}
		MemWbStage memWb = simulator.getMemWbStage();
		if (memWb.getIsLoad())
		{
			// A load's value in MEM/WB is the memory data, not its ALU output, which for a load is
			// only the address.
			return memWb.getMemData().getInt();
		}
        return memWb.getAluData().getInt();
	}
    
    
	// as above, just for 2 ago
	private boolean shouldForwardIntAheadTwo(int regNum)
	{
		MemWbStage memWb = simulator.getMemWbStage();
		
		// Unlike the one-ahead test, this one does not check squashing. It relies only on the old
		// writeback flag, register and float flag kept by MemWbStage.
		if (memWb.getOldShouldWriteback() && !memWb.getOldIsFloat())
		{
			// dest is the accessed register, so we can use it
			if (memWb.getOldWriteReg() == regNum)
			{
				return true;
			}
			return false;
		}
		return false;
	}
    // ONLY CALLED IF YOU KNOW FORWARDING WILL SUCCEED!!!
	private int getIntForwardDataAheadTwo(int regNum)
	{
        if (!simulator.getQuiet())
        {
        	System.out.println("Forwarding2 R" + regNum + "to oper " + instPC);
        }
		MemWbStage memWb = simulator.getMemWbStage();
        return memWb.getOldData().getInt();
	}

	// float forwarding uses the same logic as int, but only for float writebacks
	private boolean shouldForwardFloatOneAhead(int regNum)
	{
		MemWbStage memWb = simulator.getMemWbStage();
		// skip squashed ops and ops that don't write back
		if (!memWb.isSquashed() && memWb.getShouldWriteback())
		{	
			if (! memWb.getIsFloat())
			{
				// not a float, so don't care
				return false;
			}
			
			if (memWb.getWriteReg() != regNum)
			{
				// needed a different reg, so no worries!
				return false;
			}
			
			return true;
		}
		return false;
    }
    // ONLY CALLED IF YOU KNOW FORWARDING WILL SUCCEED!!!
	private float getFloatForwardDataOneAhead(int regNum)
	{
		if (!simulator.getQuiet())
		{
			System.out.println("Forwarding2 F" + regNum + "to oper " + instPC);
		}
    	
		MemWbStage memWb = simulator.getMemWbStage();
        
		// if instruction was a load, get data from memory
		if (memWb.getIsLoad())
		{
			return memWb.getMemData().getFloat();
		}
		// otherwise from ALU
        return memWb.getAluData().getFloat();
	}
    
    
	// as above, just for 2 ago
	private boolean shouldForwardFloatTwoAhead(int regNum)
	{
		MemWbStage memWb = simulator.getMemWbStage();	
		if (memWb.getOldShouldWriteback() && memWb.getOldIsFloat())
		{
			// we'll be getting a floating point result
			// dest is the accessed register, so we can use it
			if (memWb.getOldWriteReg() == regNum)
			{
				return true;
			}
			return false;
		}
		return false;
    }
    // ONLY CALLED IF YOU KNOW FORWARDING WILL SUCCEED!!!
	private float getFloatForwardDataTwoAhead(int regNum)
	{
        if (!simulator.getQuiet())
        {
	        System.out.println("Forwarding2 F" + regNum + "to oper " + instPC);
        }
        
		MemWbStage memWb = simulator.getMemWbStage();
        return memWb.getOldData().getFloat();
	}

    // ALU logic only deals with operation, not preceding hardware (muxes/forwarding)
	private int computeIntALUResult(int inA, int inB)
	{
		int result = 0;
		// The NOP case leaves the result at 0.
		INT_ALU_OP aluOp = idEx.getIntAluOp();
		
		switch (aluOp)
		{
		case ADD:
			result = inA + inB;
			break;
		case SUB:
			result = inA - inB;
			break;
		case MUL:
			result = inA * inB;
			break;
		case DIV:
			// A DIV by zero gives 0, as Java int division would throw and abort the run.
			result = (inB == 0) ? 0 : inA / inB;
			break;
		case AND:
			result = inA & inB;
			break;
		case OR:
			result = inA | inB;
			break;
		case XOR:
			result = inA ^ inB; 
			break;
		case SLL:
			// Java uses only the low 5 bits of the shift count for int shifts, so a shift by 33
			// acts as a shift by 1.
			result = inA << inB;
			break;
		case SRL:
			// SRL fills with zeros and SRA copies the sign bit. For example, -8 >>> 1 gives
			// 2147483644, while -8 >> 1 gives -4.
			result = inA >>> inB;
			break;
		case SRA:
			result = inA >> inB;
			break;
		case NOP:
			break;
			
		default:
			throw new MIPSException("computeIntALUResult: unexpected op");
		} // end switch on op
		
		return result;
	}
	
	/**
    Implement the int preALU and ALU elements:
	- next-stage forwarding muxes
	- alu input choice
	- ALU proper: handle operations
	*/
	private int computeIntALU()
	{
		// cache the source register numbers
		int inputAReg = idEx.getReadRegA();
		int inputBReg = idEx.getReadRegB();
		
        int inputAData = 0;
        int inputBData = 0;
        
		// ========== forward inputs to test hazards, as well as alu data ==========
		// just use first applicable writeback
		if (shouldForwardIntAheadOne(inputAReg))
		{
			inputAData = getIntForwardDataAheadOne(inputAReg);
		}
		else if (shouldForwardIntAheadTwo(inputAReg))
		{
			inputAData = getIntForwardDataAheadTwo(inputAReg);
		}
		else
		{
			// no forwarding, use original value
			inputAData = idEx.getReadDataA().getInt();
		}
		
		if (shouldForwardIntAheadOne(inputBReg))
		{
			inputBData = getIntForwardDataAheadOne(inputBReg);
			// Forwarded B is written back into ID/EX so that update later picks up the forwarded
			// value as store data. The ALU input itself can still be overridden below by a shift
			// amount or an immediate.
			idEx.getReadDataB().setInt(inputBData);
		}
		else if (shouldForwardIntAheadTwo(inputBReg))
		{
			inputBData = getIntForwardDataAheadTwo(inputBReg);
			idEx.getReadDataB().setInt(inputBData);
		}
		
		// ========== put immediate or shift as appropriate into B ==========
		if (isShiftOper(idEx.getOpcode()))
		{
			inputBData = idEx.getShiftAmount();
		}
		else if (idEx.getUseImmediate())
		{
			inputBData = idEx.getImmediate();
		}
		else
		{
			// no overriding, so use original (possibly forwarded) value.
			inputBData = idEx.getReadDataB().getInt();
		}
		
    	// ========== now do operation we've computed ==========
        return computeIntALUResult(inputAData, inputBData);
	}
	
	// float ALU operation proper; a comparison gives 1.0 when it holds, else 0.0
	private float computeFloatALUResult(float inA, float inB)
	{
		float result = 0.0f;
		FP_ALU_OP aluOp = idEx.getFPAluOp();
		
		switch (aluOp)
		{
		case ADD:
			result = inA + inB;
			break;
		case SUB:
			result = inA - inB;
			break;
		case MUL:
			result = inA * inB;
			break;
		case DIV:
			result = inA / inB;
			break;
		case EQ:
			result = (inA == inB) ? 1.0f : 0.0f;
			break;
		case NEQ:
			result = (inA != inB) ? 1.0f : 0.0f;
			break;
		case LT:
			result = (inA < inB) ? 1.0f : 0.0f;
			break;
		case LE:
			result = (inA <= inB) ? 1.0f : 0.0f;
			break;
		case GT:
			result = (inA > inB) ? 1.0f : 0.0f;
			break;
		case GE:
			result = (inA >= inB) ? 1.0f : 0.0f;
			break;
		// =============== conversions =================
		case CVTW: // convert ALU data from float to word
			// The cast truncates toward zero and clamps to the int range, and NaN becomes 0. The
			// int bits are then stored unchanged in the float.
			result = Float.intBitsToFloat((int) inA);
			break;
		case CVTS: // convert ALU data from word to float
			// This places the float's raw bit pattern, as an int, into a float value. For example,
			// 1.0f has bits 0x3F800000, which is 1065353216 as an int.
			result = Float.floatToIntBits(inA);
			break;
		case NOP:
			break;
			
		default:
			throw new MIPSException("computeIntALUResult: unexpected op");
		} // end switch on op
		return result;
	}
	
	// opcodes 15, 16 and 17 are the immediate shift instructions
	private boolean isShiftOper(int opcode)
	{
		// These three opcodes take their B operand from the instruction's shift amount, not from a
		// register or an immediate.
		if (opcode == 15 ||
			opcode == 16 ||
			opcode == 17)
		{
			return true;
		}
		return false;
	}
	
	/**
	  Implement the float preALU and ALU elements:
	  - next-stage forwarding muxes
	  - ALU proper: handle operations
	 */
	private float computeFloatALU()
	{
		// cache the source register number; computeFloatInputB reads B's
		int inputAReg = idEx.getReadRegA();
		
	    float inputAData = 0;
	    float inputBData = 0;
	    
		// ========== forward inputs to test hazards, as well as alu data ==========
		// just use first applicable writeback
		if (shouldForwardFloatOneAhead(inputAReg))
		{
			inputAData = getFloatForwardDataOneAhead(inputAReg);
		}
		else if (shouldForwardFloatTwoAhead(inputAReg))
		{
			inputAData = getFloatForwardDataTwoAhead(inputAReg);
		}
		else
		{
			// no forwarding, use original value
			inputAData = idEx.getReadDataA().getFloat();
		}
		
		inputBData = computeFloatInputB();
		
		// ========== now do operation we've computed ==========
	    return computeFloatALUResult(inputAData, inputBData);
	}

	// float operand B after forwarding, also the value a float store writes
	private float computeFloatInputB()
	{
		int inputBReg = idEx.getReadRegB();
		float inputBData = 0;

		if (shouldForwardFloatOneAhead(inputBReg))
		{
			inputBData = getFloatForwardDataOneAhead(inputBReg);
			idEx.getReadDataB().setFloat(inputBData);
		}
		else if (shouldForwardFloatTwoAhead(inputBReg))
		{
			inputBData = getFloatForwardDataTwoAhead(inputBReg);
			idEx.getReadDataB().setFloat(inputBData);
		}
		else
		{
			// no forwarding, use original value
			inputBData = idEx.getReadDataB().getFloat();
		}
		return inputBData;
	}
	
	/**
	 * Runs once per simulated cycle. A halted latch is frozen, so no later instruction overwrites
	 * its state after HALT reaches this stage.
	 */
	public void update()
	{
		// =========== check on HALTing first - checking later is harder, since might check opcode and get HALT
		if (halted)
		{
			return;
		}
		
		// ========== latch data from forward stage regardless of execution =====
        idEx = simulator.getIdExStage();

		// ========= cache the source register numbers =====
		int inputAReg = idEx.getReadRegA();
		int inputBReg = idEx.getReadRegB();
        
        
		// ============ Check for stalls ============
		// load interlock check: if the instruction before us is a load, stop and stall  
		if (shouldLoadInterlock(inputAReg, inputBReg))
		{
			// keep the ExMem result as squashed until ready to go
			simulator.setInterlockALU(true);
			// While interlocked the latch is marked squashed, so the MEM/WB stage treats this slot
			// as a bubble. The ID/EX contents are not consumed, so the same instruction is retried
			// next cycle.
			squashed = true;
			return;
		}
		// The interlock flag is cleared on every cycle that does not stall, so a stall lasts only
		// while the load conflict is still seen.
		simulator.setInterlockALU(false);

	    // =========== not halted/interlocked, so can read next op's data =======
        // latch any values we just transfer to next stage
        halted = idEx.isHalted();
        squashed = idEx.isSquashed();
        instPC = idEx.getInstPC();
        // opcode is read as a field of IdExStage rather than through a getter, so it depends on
        // that field staying package-visible.
        opcode = idEx.opcode;
        
        // save control info and data for passing through
        shouldWriteback = idEx.getShouldWriteback();
		isFloat = idEx.getIsFloat();
        isLoad = idEx.getIsLoad();
        isStore = idEx.getIsStore();
        writeReg = idEx.getWriteReg();
	
        if (idEx.getIsFloatALU())
        {
        	aluData.setFloat(computeFloatALU());
        	// For a store, the value sent to memory is register B after any forwarding, because
        	// computeFloatALU writes forwarded B back into ID/EX.
        	storeData.setFloat(idEx.getReadDataB().getFloat()); 
        }
        else
        {   
            aluData.setInt(computeIntALU());
            aluIntData = aluData.getInt();
    	
        	// This reads register B after forwarding, not the shift amount or immediate that may
        	// have replaced B as the ALU input, so a store still writes the register value.
        	storeData.setInt(idEx.getReadDataB().getInt());
        	storeIntData = idEx.getReadDataB().getInt();
        	// A float store writes register B as a float, forwarded as the float ALU's operands are.
        	if (isFloat && isStore)
        	{
        		storeData.setFloat(computeFloatInputB());
        	}
        }
	} // end update()

    // Stall if the instruction at the memWb stage is a non-squashed int load
    // writing one of this instruction's source registers
    private boolean shouldLoadInterlock(int reg1, int reg2)
    {
        MemWbStage memWb = simulator.getMemWbStage();
        
        if (!memWb.isSquashed() && memWb.getShouldWriteback())
        {
            // float writebacks never cause an int load interlock
            if (! memWb.getIsFloat())
            {
                if (memWb.getIsLoad())
                {
                    // only stall if conflicting with this instruction
                    if (memWb.getWriteReg() == reg1 || memWb.getWriteReg() == reg2)
                    {
                        return true;
                    }
                    return false;
                }
                // not a load, so won't cause trouble
                return false;
            }
            return false;
        }
        // trivially OK if squashed (or not writing back, i.e., a nop)
        return false;
    }

} // end ExMemStage
