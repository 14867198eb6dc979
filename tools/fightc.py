#!/usr/bin/env python3
"""Assembles the battle script listing tools/fight.txt into src/main/resources/fight.s, the
compiled form ScriptEngine.readFunctions reads. Run it from anywhere after changing the listing.

Output: an int count of functions; per function a header entry ("Function", "", 0, its name),
then its instructions, each a name, an unused string, a type byte and a value, closed by
"endFunction". Types: 0 plain, 1 call (result dropped), 2 assignment.

Listing lines (one statement a line, # starts a note):
  function NAME ... end
  int a, b / string s / pointer p / int a[n]     declarations; an array size comes from the stack
  x = EXPR                                        EXPR is one operand or one binary operation
  x = f(ARGS) / f(ARGS)                           a call; arguments are pushed last first, so the
                                                  callee pops them in the order written
  if EXPR / else / endif, while EXPR / loop, break, return
"""
import os
import re
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
CALL = re.compile(r'^(?:(\w+)\s*=\s*)?(\w+)\((.*)\)$')


def split_args(text):
    args, cur, quoted = [], '', False
    for ch in text:
        if ch == '"':
            quoted = not quoted
        if ch == ',' and not quoted:
            args.append(cur)
            cur = ''
        else:
            cur += ch
    if cur.strip():
        args.append(cur)
    return [expr(a) for a in args]


def expr(text):
    """Drops blanks outside quotes; a negative number literal becomes 0-n, as the engine reads
    a leading minus as an operator."""
    out, quoted = '', False
    for ch in text.strip():
        if ch == '"':
            quoted = not quoted
        if quoted or not ch.isspace():
            out += ch
    if re.fullmatch(r'-\d+', out):
        out = '0' + out
    return out


def assemble(lines):
    functions, body = [], None
    for raw in lines:
        line = raw.split('#', 1)[0].strip()
        if not line:
            continue
        words = line.split(None, 1)
        op, rest = words[0], (words[1] if len(words) > 1 else '')
        if op == 'function':
            body = []
            functions.append((rest, body))
        elif op == 'end':
            body = None
        elif op in ('int', 'string', 'pointer'):
            kind = {'int': 'int', 'string': 'String', 'pointer': 'Pointer'}[op]
            for name in rest.split(','):
                name = name.strip()
                m = re.fullmatch(r'(\w+)\[(.+)\]', name)
                if m:
                    body.append(('_PUSH', 0, expr(m.group(2))))
                body.append((kind, 0, name))
        elif op in ('if', 'while'):
            if op == 'while':
                body.append(('while', 0, ''))
            body.append(('_PUSH', 0, expr(rest)))
            body.append(('if' if op == 'if' else 'EBreak', 0, ''))
        elif op in ('else', 'endif', 'loop', 'break', 'return'):
            body.append((op, 0, ''))
        elif CALL.match(line):
            target, name, args = CALL.match(line).groups()
            for a in reversed(split_args(args)):
                body.append(('_PUSH', 0, a))
            if target:
                body.append(('_PUSHF', 0, name))
                body.append((target, 2, '_POP'))
            else:
                body.append((name, 1, ''))
        elif '=' in line:
            target, value = line.split('=', 1)
            body.append((target.strip(), 2, expr(value)))
        else:
            raise SyntaxError(raw)
    return functions


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def entry(name, kind, value):
    return utf(name) + utf('') + struct.pack('>B', kind) + utf(value)


def main():
    with open(os.path.join(HERE, 'fight.txt'), encoding='utf-8') as f:
        functions = assemble(f.readlines())
    out = bytearray(struct.pack('>i', len(functions)))
    for name, body in functions:
        out += entry('Function', 0, name)
        for inst in body:
            out += entry(*inst)
        out += entry('endFunction', 0, '')
    with open(os.path.join(HERE, '..', 'src', 'main', 'resources', 'fight.s'), 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
