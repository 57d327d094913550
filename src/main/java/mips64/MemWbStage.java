/*
 * Models the memory-access and writeback end of a MIPS pipeline. Each update call first writes the
 * instruction latched on the previous call into the register file, using the load result or the
 * ALU result. It then latches the next instruction from the ExMem stage and does that
 * instruction's load or store right away. So each instruction's register write happens one update
 * after its memory access. The old-prefixed fields keep the retired instruction's values for
 * readers through the getters.
 */
package mips64;

public class MemWbStage {
    PipelineSimulator simulator;
    ExMemStage exMem;
    int aluIntData = -1; // for simulator info
    int loadIntData = -1; // for simulator info
    boolean halted = false;
    /**
     * Starts true so the first update writes nothing back, since no instruction is latched yet.
     */
    boolean squashed = true;
    int instPC = -1;
    int opcode = 0;
    boolean shouldWriteback = false;
    /**
     * True only if the latest update actually wrote a register, meaning the retired instruction
     * was not squashed.
     */
    boolean oldShouldWriteback = false;
    boolean isFloat = false;
    boolean oldIsFloat = false;
    boolean isLoad = false;
    boolean oldSquashed = true; // initially true, because
    // we have no valid data
    boolean memDataIsValid = false;
    IntOrFloat aluData = new IntOrFloat();
    IntOrFloat memData = new IntOrFloat();
    IntOrFloat oldData = new IntOrFloat();
    int writeReg = 0;
    int oldWriteReg = 0;

    public MemWbStage(PipelineSimulator sim) {
        simulator = sim;
    }

    boolean isHalted() {
        return halted;
    }

    void setHalted(boolean halt) {
        halted = halt;
    }

    boolean isSquashed() {
        return squashed;
    }

    void setSquashed(boolean squash) {
        squashed = squash;
    }

    boolean getShouldWriteback() {
        return shouldWriteback;
    }

    boolean getOldShouldWriteback() {
        return oldShouldWriteback;
    }

    boolean getIsFloat() {
        return isFloat;
    }

    boolean getOldIsFloat() {
        return oldIsFloat;
    }

    boolean getIsLoad() {
        return isLoad;
    }

    IntOrFloat getOldData() {
        return oldData;
    }

    IntOrFloat getMemData() {
        return memData;
    }

    IntOrFloat getAluData() {
        return aluData;
    }

    int getWriteReg() {
        return writeReg;
    }

    int getOldWriteReg() {
        return oldWriteReg;
    }

    /**
     * A halted stage returns at once, freezing every latched value and writing nothing further.
     */
    public void update() {
        int addr;

        if (halted) {
            return;
        }

        /*
         * Do writeback
         */
        oldShouldWriteback = shouldWriteback && (!squashed);
        if (shouldWriteback && (!squashed)) {
            if (isFloat) {
                float floatData;
                // A load's memory value takes priority; any other instruction writes back its ALU
                // result.
                if (memDataIsValid) {
                    floatData = memData.getFloat();
                    oldData.setFloat(floatData);
                }
                else {
                    floatData = aluData.getFloat();
                    oldData.setFloat(floatData);
                }
                // The register file is reached through the IdEx stage, so decode sees the new
                // value from the next update on.
                simulator.getIdExStage()
                        .setFloatRegister(writeReg, floatData);
            }
            else { // int
                int intData;
                if (memDataIsValid) {
                    intData = memData.getInt();
                    oldData.setInt(intData);
                }
                else {
                    intData = aluData.getInt();
                    oldData.setInt(intData);
                }
                simulator.getIdExStage()
                        .setIntRegister(writeReg, intData);
            }
        }

        // must do these methods in this exact order, since
        // each gets the previous stage's values
        exMem = simulator.getExMemStage();
        halted = exMem.isHalted();
        squashed = exMem.isSquashed();
        instPC = exMem.getInstPC(); // info only
        opcode = exMem.opcode; // info only
        // Copied before writeReg and isFloat are replaced, so they still name the destination just
        // written.
        oldIsFloat = isFloat;
        oldWriteReg = writeReg;
        oldSquashed = squashed;
        shouldWriteback = exMem.getShouldWriteback();
        isFloat = exMem.getIsFloat();
        aluData = exMem.copyAluData();
        aluIntData = aluData.getInt(); // info only
        writeReg = exMem.getWriteReg();
        isLoad = exMem.getIsLoad();
        boolean isStore = exMem.getIsStore();
        // A latched instruction may do at most one memory access, so both flags set at once is
        // rejected.
        if (isLoad && isStore) {
            throw new MIPSException("memWb update confused: "
                    + "both load and store");
        }
        // The ALU result is the memory address; a squashed load reads nothing.
        if (isLoad && (!squashed)) {
            addr = aluData.getInt();
            if (isFloat) {
                memData.setFloat(simulator.getMemory()
                        .getFloatDataAtAddr(addr));
            }
            else {
                memData.setInt(simulator.getMemory()
                        .getIntDataAtAddr(addr));
                // loadIntData set for simulator user
                loadIntData = memData.getInt();
            }
            memDataIsValid = true;
        }
        else {
            // Clearing the flag makes the next writeback use aluData; loadIntData of -1 marks that
            // no load happened.
            memDataIsValid = false;
            loadIntData = -1;
        }
        // A store writes memory here, in the same call that latches it, and a squashed store
        // writes nothing.
        if (isStore && (!squashed)) {
            addr = aluData.getInt();
            if (isFloat) {
                simulator.getMemory().setFloatDataAtAddr(addr,
                        exMem.getStoreData().getFloat());
            }
            else {
                simulator.getMemory().setIntDataAtAddr(addr,
                        exMem.getStoreData().getInt());
            }
        }
    }
}
