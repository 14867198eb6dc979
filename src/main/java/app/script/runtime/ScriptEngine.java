/*
 * Loads script functions from compiled resource streams, runs one function at a time and services
 * the calls those functions make. loadScript fills a SymbolTable keyed by the hash of each
 * function's name, enter selects the entry function, and run drives that function through
 * ScriptFunction.execute until it ends, pauses or waits. When a function calls out, invoke either
 * handles a built-in, starts a copy of a loaded function on top of a stack of suspended callers,
 * or asks the resolver. Arguments and results travel on the static ValueCache stack.
 */
package app.script.runtime;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import app.collections.ObjectList;
import app.value.IntValue;
import app.value.Value;

public final class ScriptEngine implements ExternalHandler {

    /**
     * With a fixed seed the raw sequence repeats between runs; rand adds the current time to each
     * number it draws.
     */
    private static Random random; static { random = new  Random(); random.setSeed(1000000); }
    
    /**
     * Functions loaded into this instance are visible to every engine as globals; loadLibrary and
     * deleteLibrary act on it.
     */
    private static ScriptEngine instance = new ScriptEngine();

    public static boolean       debugMode       = false;


    private SymbolTable         symbols         = new SymbolTable();
    /**
     * Callers suspended while a callee runs; run takes the last one back when its callee ends with
     * result 0.
     */
    private ObjectList          callStack       = new ObjectList();
    
    private ScriptFunction      currentFunction = null;

    private FunctionResolver    resolver        = null;



    /**
     * Compares against the script-name hash that each ScriptFunction records, so this tells
     * whether any function from that script is loaded, not whether a function with that name
     * exists.
     */
    private boolean hasFunction(String name) {

        int nameHash = name.hashCode();


        if (symbols == null) return false;

        for (int i = 0; i < symbols.size(); i++) {
            ScriptFunction fn = (ScriptFunction) symbols.valueAt(i);

            if (fn.getNameHash() == nameHash) return true;
        }

        return false;
    }

    
    public final void setResolver(FunctionResolver r) {
        resolver = r;
    }

    
    public final boolean isFinished() {
        if (currentFunction == null) return true;
        
        return currentFunction.isFinished();
    }
    
    public final void terminate() {
        if (currentFunction == null) return;
        currentFunction.finish();
    }
    
    
    /**
     * Returns false while another function is current, or when no function has that name. The
     * stored function itself, not a copy, becomes current.
     */
    public final boolean enter(String entryFunction) {
        try {
            if (currentFunction != null) return false;
            currentFunction = (ScriptFunction)symbols.get(entryFunction.hashCode());
            if (currentFunction == null) return false;
    
            return true;
            
        } catch (Exception e) {
            return false;
        }
        
    }
    
    
    /**
     * Removes all functions that were loaded from the given script
     * 
     * @param name      The script name
     */
    public final void removeFunction(String name) {
        if (!hasFunction(name)) return;
    
        int i = 0;
        
        while (i < symbols.size()) {
            ScriptFunction fn = (ScriptFunction)symbols.valueAt(i);
            
            // Removes the entry from both lists at the same index so keys and values stay aligned.
            // i is not advanced after a removal, because the next entry has moved into slot i.
            if (fn.getNameHash() == name.hashCode()) {
                symbols.keys.removeAt(i);
                symbols.values.removeAt(i);
                continue;
            }
            
            i++;
        }
    }
    
    /**
     * Parentheses count as operator characters, so "f(x)" splits into "f", "(" and "x)".
     */
    private static boolean isOperatorChar(char inputChars[], int index) {
        if ((inputChars[index] == '+') ||
            (inputChars[index] == '-') ||
            (inputChars[index] == '*') ||
            (inputChars[index] == '/') ||
            (inputChars[index] == '!') ||
            (inputChars[index] == '<') ||
            (inputChars[index] == '>') ||
            (inputChars[index] == '%') ||
            (inputChars[index] == '|') ||
            (inputChars[index] == '&') ||
            (inputChars[index] == '=') ||
            (inputChars[index] == '(') ||
            (inputChars[index] == ')')) return true;
                        
        return false;
    }
    
    
    
    /**
     * Reads the functions of a script from input
     * 
     * @param input             Stream containing the compiled script
     * @param script            Name of the script
     * 
     * @throws IOException      An IOException is thrown if the stream cannot be read
     */
    private void readFunctions(DataInputStream input, String script) throws IOException {
        Instruction inst;

        // A script that has already contributed functions is not read again.
        if (hasFunction(script)) return;

        // The count bounds only the top-level records; instructions inside a function body are
        // read until endFunction and are not counted against it.
        int instructionCount = input.readInt();

        for (int k = 0; k < instructionCount; k++) {
            Instruction header = new Instruction();
            // Each record is a UTF name, a UTF field that is read and dropped, one type byte and a
            // UTF value, in that order.
            header.name  = (new StringBuffer(input.readUTF())).toString(); 
            
            
            (new StringBuffer(input.readUTF())).toString();
            header.type  = (byte)(input.read());
            header.value = (new StringBuffer(input.readUTF())).toString();
            
            // A record that is not a Function header is skipped on its own; the header's value is
            // the function's name.
            if (!header.name.equals("Function")) continue;
            
            // The function records the script name, which is how hasFunction and removeFunction
            // find it.
            ScriptFunction fn = new ScriptFunction(script);
            
            while (true) {
                inst       = new Instruction();
                inst.name  = (new StringBuffer(input.readUTF())).toString();
                
                
                (new StringBuffer(input.readUTF())).toString();
                inst.type  = (byte)(input.read());
                inst.value = (new StringBuffer(input.readUTF())).toString();
                
                // Splits the value into left operand, operator and right operand. State 0 collects
                // characters until the first operator character outside a string literal, state 1
                // collects that run of operator characters, and state 2 takes the rest. Example:
                // "i<=10" gives "i", "<=" and "10"; "-5" gives "", "-" and "5".
                int      state = 0;
                
                String   lhs = "";
                String   rhs = "";
                String   operator = "";

                
                boolean inLiteralSting = false;
                
                char inputChars[] = inst.value.toCharArray();
                
                for (int j = 0; j < inputChars.length; j++) {
                    
                    // check for strings
                    if ((inputChars[j] == '\"') && !inLiteralSting) {
                        inLiteralSting = true;
                    } else {
                        // A quote preceded by a backslash does not close the literal.
                        if ((inputChars[j] == '\"') && (inLiteralSting == true) && (inputChars[j-1] != '\\')) {
                            inLiteralSting = false;
                        }
                    }

                    
                    if ((!inLiteralSting) && (state == 0) && isOperatorChar(inputChars, j)) state = 1;
                    // Once state 2 is reached, later operator characters stay in the right
                    // operand, so "a+b*c" gives "a", "+" and "b*c".
                    if ((state == 1) && (!isOperatorChar(inputChars, j))) state = 2;
                    
                    if (state == 0)
                        lhs += inputChars[j];
                    
                    if (state == 1)
                        operator += inputChars[j];
                    
                    if (state == 2)
                        rhs += inputChars[j];
                }
                
                
                // The value differs from lhs only when an operator was found. Otherwise operator
                // and rightOperand are null, which evaluate treats as a single operand.
                if (!inst.value.equals(lhs)) {
                    inst.value = null;
                    inst.value = (new StringBuffer(lhs)).toString();

                    inst.operator = null;
                    inst.operator = (new StringBuffer(operator)).toString();

                    inst.rightOperand = null;
                    inst.rightOperand = (new StringBuffer(rhs)).toString();

                } else {
                    inst.operator = null;
                    inst.rightOperand = null;
                }
                
                // The endFunction record ends the body and is not stored.
                if (inst.name.equals("endFunction")) break;
                fn.addInstruction(inst);
            }
            
            fn.handler = this;
            // put keeps the first entry for a hash, so a later function whose name has the same
            // hash is not added.
            symbols.put(header.value.hashCode(), fn);
        }
    }
    
    
    
    
    /**
     * Loads a script file given in script
     * 
     * @param script            Script file containing the functions to load
     * 
     * @return                  True if the script was loaded successfully, false otherwise
     */
    public final boolean loadScript(String script) {
        
        // Returns true without reading when functions from this script are already loaded.
        if (hasFunction(script)) return true;
        
        InputStream        resource      = null;
        
        try {
            // A missing resource gives null here; the first read then throws, and the method
            // returns false.
            resource = getClass().getResourceAsStream(script);
            DataInputStream    input         = new DataInputStream(resource);

            /* read functions */
            readFunctions(input, script);
            
            return true;
            
        } catch (Exception e) {

            // Functions stored before a read error stay loaded.
            return false;
        } finally {
            
            /* close file, also after a failed read */
            try {
                if (resource != null) resource.close();
            } catch (IOException e) {
            }
        }
    }
    

    
    
    
    /**
     * Returns true when execution has ended: normally, with no current function, or after an
     * error. It returns false when the function paused or is waiting, and run must be called again
     * later.
     */
    public final boolean run() {
        
        if (currentFunction == null) return true;
        
        try {
            // A loop, not recursion, so a long run of calls and returns keeps the Java stack flat.
            while (true) {
                
                System.currentTimeMillis();
                
                int runResult = currentFunction.execute();

                System.currentTimeMillis();
                
                // Result 0: the current function reached its end, so the most recent suspended
                // caller continues from the instruction after its call.
                if (runResult == 0) { 
                    if (callStack.getCount() < 1) {
                        currentFunction = null;
                    } else {
                        
                        currentFunction = (ScriptFunction)callStack.get(callStack.getCount() - 1);
                        callStack.removeAt(callStack.getCount() - 1);
                    }
                    
                    if (currentFunction == null) return true;
                     
                    continue;
                } 
                
                // Result 1: paused or finished; resume must clear the pause before run can make
                // progress again.
                if (runResult == 1) {

                    return false;
                }
                
                // Result 2: a wait counter was decremented; each later run call counts it down by
                // one more.
                if (runResult == 2) {

                    return false;
                }
                
                // Result 3 means a call was dispatched; execution continues in the newly entered
                // callee or the same frame.
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are printed and end the execution, so the next enter can start again.
            currentFunction = null;
            callStack.clear();
            return true;
        }
    }
    
    public final void resume() {
        if (currentFunction == null) return;
        
        currentFunction.resume();
    }
    
    
    /**
     * Checks built-in names first, then functions of this engine, then global functions of the
     * shared instance, then the resolver. Built-ins take their arguments from the static
     * ValueCache stack and pop them even when the result is discarded.
     */
    public final void invoke(ValueCache params, String functionName, boolean keepResult) {
        ScriptFunction  targetFunction = null;
        
        if (functionName.equals("max")) {
            Value result = new IntValue();
            
            // op1 is the value on top of the stack, the one pushed last.
            int op1 = ((Value) ValueCache.pop()).asInt();
            int op2 = ((Value) ValueCache.pop()).asInt();
            
            int maxValue = (op1 > op2) ? (op1) : (op2);
            result.setInt(maxValue);
            
            if (!keepResult) return;
            
            ValueCache.push(result);
            return;
        }

        if (functionName.equals("min")) {
            Value result = new IntValue();
            
            int op1 = ((Value) ValueCache.pop()).asInt();
            int op2 = ((Value) ValueCache.pop()).asInt();
            
            int minValue = (op1 < op2) ? (op1) : (op2);
            result.setInt(minValue);
            
            if (!keepResult) return;
            
            ValueCache.push(result);
            return;
        }
        
        if (functionName.equals("rand")) {
            int op1 = ((Value) ValueCache.pop()).asInt();
            int op2 = ((Value) ValueCache.pop()).asInt();
            
            int i = random.nextInt() + (int)System.currentTimeMillis();
            
            // The result lies from op1 to op2 - 1 when op2 > op1. Example: op1 = 1 and op2 = 7
            // give abs(i) % 6 + 1, one of 1 to 6. Equal bounds divide by zero; run catches the
            // ArithmeticException and ends execution.
            Value result = Value.forInt(Math.abs(i) % (op2 - op1) + op1);
            
            if (!keepResult) return;
            
            ValueCache.push(result);
            return;
        }
               
        if (functionName.equals("gc")) {
            Runtime rt = Runtime.getRuntime();
            rt.gc();
            
            return;
        }
        
        // loadScript and deleteScript act on this engine's own table; the library forms below act
        // on the shared instance.
        if (functionName.equals("loadScript")) {
            Value name = (Value) ValueCache.pop();

            loadScript(name.asString());
            return;
        }
        
        if (functionName.equals("deleteScript")) {
            Value name = (Value) ValueCache.pop();

            removeFunction(name.asString());
            return;
        }
        
        
        if (functionName.equals("loadLibrary")) {
            Value name = (Value) ValueCache.pop();

            ScriptEngine.instance.loadScript(name.asString());
            return;
        }
        
        if (functionName.equals("deleteLibrary")) {
            Value name = (Value) ValueCache.pop();

            ScriptEngine.instance.removeFunction(name.asString());
            return;
        }
        
        
        if (functionName.equals("getLen")) {
            Value result;
            
            Value str = (Value) ValueCache.pop();
            
            if (!keepResult) return;
            
            result = Value.forInt(str.length());
            
            ValueCache.push(result);
            return;
        }
        
        // try to find a local function
        targetFunction = (ScriptFunction) symbols.get(functionName.hashCode());
        
        
        // else try to find a global function
        if (targetFunction == null) {
            if (ScriptEngine.instance != null) {
                targetFunction = (ScriptFunction) ScriptEngine.instance.symbols.get(functionName.hashCode());
            }
        }
        
        
        // The caller is suspended on the call stack and a fresh copy of the target runs. The copy
        // shares the target's instructions but starts with empty locals, so recursive calls do not
        // share variables. Returning 3 from execute makes run continue in this copy.
        if (targetFunction != null) {
            // function is a member of this script or a global function
            
            callStack.add(currentFunction);
            currentFunction = null;
            currentFunction = new ScriptFunction(targetFunction);
            // With keepResult set, the callee's return pushes its value onto the stack for the
            // caller.
            currentFunction.setKeepResult(keepResult);
            return;
        }
        
        
        // use the resolver
        if (resolver != null) {
            // The resolver receives the calling function's locals.
            Value result = resolver.resolve(params, functionName);
            
            if (keepResult) ValueCache.push(result);
            return;
        } else {
            
            // unknown function -> only report it
            System.out.println("call local function: " + functionName.toString());
            
            // Nothing is pushed here, even when a result was requested.
            return;
        }
        
        
    }
}
