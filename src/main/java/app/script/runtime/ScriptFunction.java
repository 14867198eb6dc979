/*
 * Interprets one script function: a list of parsed instructions stepped through by a program
 * counter, with its own locals plus the static ValueCache stack and globals shared by all
 * functions. execute runs until the code ends, a pause or wait stops it, or a call is handed to
 * the engine, and reports which of these happened by its return value. Copies made for each call
 * share the instruction list and handler but start at pc 0 with empty locals. Because execute and
 * resume lock that shared list, execute calls on copies of one function never overlap. Control
 * flow is found at run time by scanning the list for matching while/loop and if/else/endif
 * markers.
 */
package app.script.runtime;

import app.collections.ObjectList;
import app.value.IntValue;
import app.value.NullValue;
import app.value.StringValue;
import app.value.Value;

final class ScriptFunction {

    /**
     * Variables of this call only; they are cleared when the code runs to its end.
     */
    private ValueCache       locals   = new ValueCache();
    
    /**
     * Hash of the script name passed by the engine, not of the function name.
     */
    private int              nameHash = 0;
    /**
     * Index of the next instruction. execute leaves it on a pause or wait instruction, so the next
     * run repeats or skips that instruction.
     */
    private int              pc       = 0;
    
    /**
     * Set by a pause instruction or by finish; while it is true, execute does nothing and returns
     * 1.
     */
    private boolean          finished = false;
    
    /**
     * Shared by every copy of this function; it is also the lock for execute and resume.
     */
    private ObjectList       code;
    
    public  ExternalHandler  handler  = null;

    /**
     * Whether a return value is pushed back onto the stack for the caller.
     */
    private boolean          keepResult = false;
    
   
    public ScriptFunction(String name) {
        nameHash = name.hashCode();
        code = new ObjectList();
    }
    

    /**
     * pc, finished and keepResult keep their initial values, so the copy starts at the first
     * instruction and discards its result until setKeepResult is called.
     */
    public ScriptFunction(ScriptFunction src) {
        
        // shares the instructions of src, locals start empty
        nameHash = src.nameHash;
        code = src.code;
        handler = src.handler;
    }
    
    public final int getNameHash() {
         return nameHash;
     }
    
    public final boolean isFinished() {
        return finished;
    }
    
    public final void finish() {
        finished = true;
    }
    
    
    public final void addInstruction(Instruction inst) {
        code.add(inst);
    }
    
    public final void setKeepResult(boolean i) {
        keepResult = i;
    }
    
    
    
    
    /**
     * Executes the script function. This method is a core component of the
     * script engine. The return value may have one of the following values:
     * 
     * @return      0 if the end of the code was reached,
     *              1 if execution was paused or the function is finished,
     *              2 if a wait counter on the stack is still running,
     *              3 if a function call was passed to the handler
     */
    public final int execute() {
        
        Instruction inst;
        Value       a, b;
        
        // Locks the shared list, so copies of this function on different threads run one after
        // another.
        synchronized(code) {
        
            execution:
            while (!finished) {

                // check
                if (pc >= code.getCount()) {

                    // Running to the end resets pc and clears locals, so the same object can run
                    // again from the start. Result 0 tells the engine to go back to the caller.
                    pc       = 0;
                    finished = false;
                    locals.clear();

                    return 0;
                }

                             
                // get current instruction
                inst = (Instruction)code.get(pc);
                

                // pause instruction
                if (inst.type == 3) {
                    // pc stays on the pause instruction; resume skips past it before execution
                    // goes on.
                    finished = true;
                    
                    return 1;
                }
                
                // wait instruction: counts the value on the stack down
                if (inst.type == 4) {
                    // Wait: the counter stays on the stack between run calls. Example: a counter
                    // of 3 gives result 2 three times (3 to 2, 2 to 1, 1 to 0); the fourth call
                    // pops 0, drops it and moves past the wait.
                    a = (Value)ValueCache.pop();
                    
                    if (a.asInt() > 0) {
                        a.setInt(a.asInt() - 1);
                        ValueCache.push(a);
                        return 2;
                    }
                    
                    pc++;
                    continue;
                }
                
                
                // handle assignment operations
                if (inst.type == 2) {
                    
                    // The target is resolved and its element position saved before the right side
                    // is evaluated, because evaluating may resolve the same array and move that
                    // position.
                    b = resolveValue(inst.name);
                    int tmpPos = b.getPosition();
                    
                    a = evaluate(inst);
                    
                    // values of type 2 are replaced instead of assigned
                    if (b.getType() != 2) {
                        // Restores the target's index so the write goes to the element named on
                        // the left side. The value is read first, because it may be another
                        // element of the same array, which the restore moves too.
                        if (b.getType() == 0) {
                            int v = a.asInt();
                            b.setPosition(tmpPos);
                            b.setInt(v);
                        } else {
                            String v = a.asString();
                            b.setPosition(tmpPos);
                            b.setString(v);
                        }
                    } else {
                        locals.remove(inst.name);
                        locals.put(inst.name, a);
                    }
                    
                    ++pc;   
                    continue;
                }
                
                
                
                // Checked before the general type-0 branch. _PUSHF calls the function named in
                // value and keeps its result, while a type-1 instruction calls the function named
                // in name and discards the result. Both return 3 so the engine can switch to the
                // callee.
                if (inst.type == 0 && inst.name.equals("_PUSHF")) {
                    callHandler(inst, true);
                    return 3;
                }
                

                if (inst.type == 1) {
                    callHandler(inst, false);
                    return 3;
                }
                
                
                if (inst.type == 0) {
                   
                    // A type-0 instruction with any name not handled below falls through to the
                    // shared ++pc and has no effect.
                    if (inst.name.equals("print")) {
                        
                        // The value is resolved as a variable, a literal or _POP, and its string
                        // form is printed.
                        Value v = resolveValue(inst.value);
                        System.out.println(v.asString());
                        
                    } else 
                        if (inst.name.equals("_PUSH")) {
                                
                                // Pushes the evaluated expression onto the stack that if, EBreak,
                                // wait, return and the built-ins pop.
                                ValueCache.push(evaluate(inst));
                        } else 
                                if (inst.name.equals("String")) {
                            
                                        // Declares a local string. With a bracket suffix such as
                                        // "names[4]", the local is named "names" and its element
                                        // count is the value popped from the stack.
                                        String varName = inst.value;
                            
                                        int arrayCount = 0;
                            
                                        if (varName.indexOf("[") >= 0) {
                                            String tmpVarName = varName.substring(varName.indexOf("[") + 1);
                                
                                            tmpVarName = tmpVarName.substring(0, tmpVarName.length() - 1);
                                
                                            varName = varName.substring(0, varName.indexOf("["));
                                
                                            // the array size is taken from the stack
                                            a = (Value) ValueCache.pop();
                                            
                                            arrayCount = a.asInt();
                                        }
                            
                                        // A popped count of 0 declares a single value, the same as
                                        // having no brackets.
                                        if (arrayCount == 0) {
                                            StringValue str = new StringValue();
                                
                                            locals.put(varName, str);
                                        } else {
                                            StringValue str = new StringValue(arrayCount);
                                
                                            locals.put(varName, str);
                                        }
                                
                                        ++pc;
                                        continue;
                            
                                } else 
                                    if (inst.name.equals("int")) {
                                
                                            // Same rule as String, but declares an int local or
                                            // int array.
                                            String varName = inst.value;

                                            int arrayCount = 0;
                                
                                            if (varName.indexOf("[") >= 0) {
                                                String tmpVarName = varName.substring(varName.indexOf("[") + 1);
                                    
                                                tmpVarName = tmpVarName.substring(0, tmpVarName.length() - 1);
                                                    
                                                varName = varName.substring(0, varName.indexOf("["));

                                                // the array size is taken from the stack
                                                a = (Value) ValueCache.pop();
                                                
                                                arrayCount = a.asInt();
                                            }
                                
                                            if (arrayCount == 0) {
                                                IntValue number = new IntValue();
                                    
                                                locals.put(varName, number);
                                            } else {
                                                IntValue number = new IntValue(arrayCount);
                                                
                                                locals.put(varName, number);
                                            }

                                            ++pc;
                                            continue;

                                    } else 
                                        if (inst.name.equals("Pointer")) {
                                            // Pointer binds the name to a NullValue, and delete
                                            // removes a local; both go on through the shared ++pc.
                                            NullValue ptr = new NullValue();
                                        
                                            locals.put(inst.value, ptr);
                                        } else 
                                            if (inst.name.equals("delete")) {
                                            locals.remove(inst.value);
                                        } else 
                                            if (inst.name.equals("GString")) {
                                            
                                                        // GString and GInt declare entries in the static
                                                        // globals of ValueCache, visible to every function.
                                                        // They follow the same bracket and popped-count rule
                                                        // as the local forms.
                                                        String varName = inst.value;
                                            
                                                        int arrayCount = 0;
                                            
                                                        if (varName.indexOf("[") >= 0) {
                                                            String tmpVarName = varName.substring(varName.indexOf("[") + 1);
                                                
                                                            tmpVarName = tmpVarName.substring(0, tmpVarName.length() - 1);
                                                
                                                            varName = varName.substring(0, varName.indexOf("["));
                                                
                                                            // the array size is taken from the stack
                                                            a = (Value) ValueCache.pop();
                                                            
                                                            arrayCount = a.asInt();
                                                        }
                                            
                                                        if (arrayCount == 0) {
                                                            ValueCache.putSmall(varName, new StringValue());
                                                        } else {
                                                            ValueCache.putSmall(varName, new StringValue(arrayCount));
                                                        }
                                                
                                                        ++pc;
                                                        continue;
                                            } else 
                                                if (inst.name.equals("GInt")) {
                                                    
                                                            String varName = inst.value;
                                                
                                                            int arrayCount = 0;
                                                
                                                            if (varName.indexOf("[") >= 0) {
                                                                String tmpVarName = varName.substring(varName.indexOf("[") + 1);
                                                    
                                                                tmpVarName = tmpVarName.substring(0, tmpVarName.length() - 1);
                                                    
                                                                varName = varName.substring(0, varName.indexOf("["));
                                                    
                                                                // the array size is taken from the stack
                                                                a = (Value) ValueCache.pop();
                                                                
                                                                arrayCount = a.asInt();
                                                            }

                                                            if (arrayCount == 0) 
                                                                ValueCache.putSmall(varName, new IntValue());
                                                            else 
                                                                ValueCache.putSmall(varName, new IntValue(arrayCount));
                                                    
                                                            
                                                            ++pc;
                                                            continue;
                                                } else 
                                                    if (inst.name.equals("GDelete")) {
                                                    // Removes a global declared by GString or GInt.
                                                    ValueCache.removeSmall(inst.value);
                                                } else 
                                                    if (inst.name.equals("while")) {} else 
                                                        if (inst.name.equals("loop")) {
                                                        // loop scans backwards for its matching while,
                                                        // counting nested loop and while markers, and
                                                        // continues at the instruction after it so the
                                                        // condition code runs again. Example: for while A,
                                                        // while B, loop B, loop A, at loop A the scan meets
                                                        // loop B (2), while B (1) and while A (0), then
                                                        // jumps to just after while A.
                                                        int whiles = 1;
                                            
                                                        for (int k = pc - 1; k >= 0; k--) {

                                                            Instruction inst2 = (Instruction)code.get(k);
                                            
                                                            if (inst2.name.equals("loop")) {
                                                                ++whiles;

                                                                continue;
                                                            }
                                            
                                                            if (inst2.name.equals("while")) {
                                                                --whiles;
                                                        
                                                                if (whiles <= 0) {
                                                                    pc = k + 1;
                                                            
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        
                                                        continue;
                                            
                                        } else 
                                            if (inst.name.equals("break")) {
                                            // break scans forward for the loop that closes the
                                            // enclosing while, skipping nested pairs, and
                                            // continues after it; with no match it falls through
                                            // to ++pc.
                                            int loops = 1;
                                    
                                            for (int k = pc + 1; k < code.getCount(); k++) {
                                                Instruction inst2 = (Instruction)code.get(k);
                                    
                                                if (inst2.name.equals("while")) {
                                                    ++loops;

                                                    continue;
                                                }
                                        
                                                if (inst2.name.equals("loop")) {
                                                    --loops;

                                                    if (loops <= 0) {
                                                        pc = k + 1;
                                                
                                                        continue execution;
                                                    }
                                                }
                                            }
                                        } else 
                                            if (inst.name.equals("EBreak")) {
                                            
                                            // EBreak pops a condition: 0 leaves the loop the way
                                            // break does, and any other value goes on to the next
                                            // instruction.
                                            a = (Value) ValueCache.pop();

                                            if (a.asInt() == 0) {
                                                int loops = 1;
                                            
                                                for (int k = pc + 1; k < code.getCount(); k++) {
                                                    Instruction inst2 = (Instruction)code.get(k);
                                                
                                                    if (inst2.name.equals("while")) {
                                                        ++loops;

                                                        continue;
                                                    }
                                                    
                                                    if (inst2.name.equals("loop")) {
                                                        --loops;

                                                        if (loops <= 0) {
                                                            pc = k + 1;   
                                                        
                                                            break;
                                                        }
                                                    }
                                                }   
                                            } else {
                                                ++pc;
                                            }
                                            
                                            continue;
                                            
                                        } else 
                                            if (inst.name.equals("if")) {
                                            
                                            // if pops a condition; a nonzero value enters the
                                            // then-branch. For 0, the scan counts nested ifs and
                                            // jumps past the first else or endif at depth 1; an
                                            // else belonging to a nested if does not change the
                                            // depth. Example: for if A, if B, endif, else, endif,
                                            // at if A the scan meets if B (2), endif (back to 1),
                                            // then the else at depth 1, and continues after that
                                            // else.
                                            a = (Value)ValueCache.pop();

                                            if (a.asInt() == 0) {
                                                int ifs = 1;
                                            
                                                for (int k = pc + 1; k < code.getCount(); k++) {
                                                    Instruction inst2 = (Instruction)code.get(k);
                                                
                                                    if (inst2.name.equals("if")) {
                                                        ++ifs;
                                                    
                                                        continue;
                                                    }
                                                    
                                                    if (inst2.name.equals("endif") || inst2.name.equals("else")) {
                                                        if (ifs == 1) {
                                                            // k -> jump
                                                            pc = k + 1;
                                                        
                                                            continue execution;
                                                        }
                                                        if (inst2.name.equals("endif")) --ifs;
                                                    }
                                                }
                                            } else {
                                                ++pc;
                                                continue;
                                            }
                                        } else 
                                            if (inst.name.equals("else")) {
                                            
                                            // else is reached only after the then-branch has run,
                                            // so it skips forward past its matching endif.
                                            int ifs = 1;
                                        
                                            for (int k = pc + 1; k < code.getCount(); k++) {
                                                Instruction inst2 = (Instruction)code.get(k);
                                            
                                                if (inst2.name.equals("if")) {
                                                    ++ifs;
                                                
                                                    continue;
                                                }
                                                
                                                if (inst2.name.equals("endif")) {
                                                    if (ifs == 1) {
                                                        // k -> jump
                                                        pc = k + 1;
                                                    
                                                        continue execution;
                                                    }
                                                    
                                                    --ifs;
                                                }
                                            }
                                        } else 
                                            if (inst.name.equals("endif")) {
                                        } else 
                                            if (inst.name.equals("goto")) {

                                                // Without a colon, the value is an instruction index
                                                // given as a number or variable, and execution
                                                // continues at the index after it, so "goto 5"
                                                // continues at 6. With a colon, execution jumps
                                                // forward to the first later instruction whose name
                                                // equals the value, and that instruction then runs
                                                // as an ordinary one.
                                                if (inst.value.indexOf(":") < 0) {
                                                    pc = ((Value) resolveValue(inst.value)).asInt() + 1;
                                                    continue;
                                                } else {
                                                    for (int k = pc + 1; k < code.getCount(); k++) {
                                                        Instruction inst2 = (Instruction)code.get(k);
                                            
                                                        if (inst2.name.equals(inst.value)) {
                                                            pc = k;
                                                    
                                                            continue execution;
                                                        }
                                                    }
                                                }
                                        } else 
                                            if (inst.name.equals("return")) {
                                            // Setting pc to the end makes the next loop pass reset
                                            // the function and return 0. A return with a value
                                            // pops it and pushes it back only when the caller
                                            // asked for the result, so discarded results do not
                                            // pile up on the stack.
                                            pc = code.getCount();
                                        
                                            if (!inst.value.equals("")) {
                                                a = (Value) ValueCache.pop();
                                                
                                                if (keepResult) {
                                                    
                                                    ValueCache.push(a);
                                                }
                                            }
                                            
                                            continue;
                                        }
                        
                        ++pc;
                    
                    continue;
                }            
            }
        
        }
      
        // Reached when finished is already set, for example after a pause or terminate, until
        // resume clears it.
        return 1;
    }

   

    
    /**
     * Acts only on a finished function: it clears the flag and, if pc rests on a pause
     * instruction, moves past it so the next execute does not pause again at once. After
     * terminate, pc may rest elsewhere, and execution continues from there.
     */
    public final void resume() {
        synchronized(code) {
            if (!finished) return;
            finished = false;
            
            if (pc < code.getCount()) {
                Instruction inst = (Instruction)code.get(pc);
            
                if (inst.type == 3) ++pc;
            }
        }
    }
    
    
    /**
     * Turns an operand text into a value. "_POP" pops the stack, a local name gives that local
     * with its element position set, and a quoted text gives a new string. Anything else is parsed
     * as an int, and text that cannot be parsed gives null.
     */
    private Value resolveValue(String value) {
        Value   r = null;

        String  varName         = value;
        String  tmpValue        = "";
        
        int     arrayPosition   = 0;

        if (value.equals("_POP")) {
            
            r = (Value) ValueCache.pop();
    
            return r;
        }
        
        // check if an index was given (locals[index]) and extract
        // the array position from input value

        if (varName.indexOf("[") >= 0) {
            // For "arr[i]", the name is "arr" and the index text "i" is resolved recursively, so
            // an index may be a number, a local or _POP.
            varName = value.substring(0, value.indexOf("["));

            tmpValue = value.substring(value.indexOf("[") + 1);

            tmpValue = tmpValue.substring(0, tmpValue.indexOf("]"));

            // recursive
            Value p = resolveValue(tmpValue);

            arrayPosition = p.asInt();
        }

        // The lookup uses the name without its index, while the literal checks below use the full
        // text.
        if ((r = locals.get(varName)) == null) {

            if (value.startsWith("\"")) {
                r = new StringValue();

                // Drops the first and last characters, so a quoted abc gives abc.
                tmpValue = value.substring(1);
                r.setString(tmpValue.substring(0, tmpValue.length() - 1));

                return r;
            } else {
                r = new IntValue();
            
                try {
                    r.setString(value);
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            // Setting the position changes the local object itself, which is why assignment and
            // evaluate save and restore positions around other lookups.
            if (r.getType() != 2)
                r.setPosition(arrayPosition);
        }

        return r;
    }
    
    
    /**
     * Evaluates parameter expression for instruction inst. The expression 
     * can be either a normal value or an operation such as addition or
     * subtraction
     * 
     * @param inst          An instruction instance containing expression 
     *                      parameters in value, operator and rightOperand
     *                      
     * @return              The result of evaluating inst
     */
    private Value evaluate(Instruction inst) {
        
        Value   a;
        Value   a1;
        Value   a2;
        
        if (inst.operator == null) {
            a = resolveValue(inst.value);
            
            return a;
        } 
        
        // The left operand's type chooses integer or string arithmetic.
        a1 = resolveValue(inst.value);
        // The right operand may be another element of the same array and move its position, so
        // each operand's position is set again before it is read.
        int p1 = a1.getPosition();
        String operator = inst.operator;
        a2 = resolveValue(inst.rightOperand);
        int p2 = a2.getPosition();
        a1.setPosition(p1);
        
        if (a1.getType() == 0) {
            
            int iA1 = a1.asInt();
            a2.setPosition(p2);
            int iA2 = a2.asInt();
            
            a = new IntValue();

            // Integer operators give the arithmetic result, comparisons give 1 or 0, and && and ||
            // treat only 1 as true; an unknown operator gives 0. Examples: 7 / 2 gives 3, 2 < 5
            // gives 1, and 2 && 1 gives 0. Division or remainder by 0 throws ArithmeticException,
            // which run catches before ending execution.
            a.setInt(
                     (operator.equals("+" ))?(     iA1 + iA2):(
                     (operator.equals("-" ))?(     iA1 - iA2):(
                     (operator.equals("*" ))?(     iA1 * iA2):(
                     (operator.equals("&" ))?(     iA1 & iA2):(
                     (operator.equals("|" ))?(     iA1 | iA2):(
                     (operator.equals("%" ))?(     iA1 % iA2):(
                     (operator.equals("/" ))?(     iA1 / iA2):(
                     (operator.equals("<<"))?(     iA1 << iA2):(
                     (operator.equals(">>"))?(     iA1 >> iA2):(
                     (operator.equals("=="))?((    iA1 == iA2)?1:0):(
                     (operator.equals("!="))?((    iA1 != iA2)?1:0):(
                     (operator.equals(">" ))?((    iA1 > iA2)?1:0):(
                     (operator.equals("<" ))?((    iA1 < iA2)?1:0):(
                     (operator.equals(">="))?((    iA1 >= iA2)?1:0):(
                     (operator.equals("<="))?((    iA1 <= iA2)?1:0):(
                     (operator.equals("||"))?((    (iA1 == 1) || (iA2 == 1))?1:0):(
                     (operator.equals("&&"))?((    (iA1 == 1) && (iA2 == 1))?1:0):(
                     0
                     ))))))))))))))))));
            
            return a;
            
        } else {
            
            String sA1 = a1.asString();
            a2.setPosition(p2);
            String sA2 = a2.asString();
            
            a = new StringValue();

            // String operands support + as concatenation, == and != giving "1" or "0", and && and
            // || on "1" and "0"; any other case keeps "0". Example: "ab" + "c" gives "abc", and
            // "1" && "x" gives "0".
            String w = "0";
            
            w = ( (operator.equals("+" ))?(    sA1 + sA2):(
                  (operator.equals("==") && sA1.equals(sA2))?"1":(
                  (operator.equals("==") && !sA1.equals(sA2))?"0":(
                  (operator.equals("!=") && !sA1.equals(sA2))?"1":(
                  (operator.equals("!=") && sA1.equals(sA2))?"0":(
                  (operator.equals("&&") && (sA1.equals("1")) && (sA2.equals("1")))?"1":(
                  (operator.equals("&&") && ((sA1.equals("0")) || (sA2.equals("0"))))?"0":(
                  (operator.equals("||") && ((sA1.equals("1")) || (sA2.equals("1"))))?"1":(
                  (operator.equals("||") && ((sA1.equals("0")) && (sA2.equals("0"))))?"0":(w))))))))));
            
            
            a.setString(w);
            
            return a;
        }
    }
    
    
    
    
    private void callHandler(Instruction instruction, boolean keepResult) {
        // pc is advanced before the call, so when the callee finishes the caller resumes after
        // this instruction. With no handler, the call is skipped.
        pc++;
        
        if (handler != null) {
            if (keepResult) {
                handler.invoke(locals, instruction.value, keepResult);
            } else { 
                handler.invoke(locals, instruction.name, keepResult);
            }
        }
        
    }

}
