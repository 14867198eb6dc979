/*
 * One parsed script instruction: its kind, its name, and an expression split into left operand,
 * operator and right operand.
 */
package app.script.runtime;

public final class Instruction {
    
    public byte   type;
    public String name;
    public String value;
    public String operator;
    public String rightOperand;

}
