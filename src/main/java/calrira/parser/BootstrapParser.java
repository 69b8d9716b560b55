package calrira.parser;

import calrira.context.ParseContext;

public class BootstrapParser extends a.a.k {
    // Table decoded from its packed string form by the parser runtime.
    protected static final short[][] packedTables =
            a(new String[]{""});

    protected ParseContext currentInterface;

    protected ParseState actionHandler;
}
