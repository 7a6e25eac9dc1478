package net.fenletra.ernie;

/*
 * Tokens of a composite metric equation, as Equation and ASN read them:
 * 0 ( 1 ) 2 + 3 - 4 * 5 / 6 power 7 << 8 >> 9 'string' 10 module:name
 * 11 uuid 12 number 13 , and 14 for a character that starts no token.
 */
%%

%public
%class EquationLexer
%type Yytoken
%unicode
%char

%{
  public EquationLexer(java.io.InputStream in) {
    this(new java.io.InputStreamReader(in));
  }

  private Yytoken token(int type, Object value) {
    return new Yytoken(type, value, yytext(), (int)yychar);
  }

  public static class Yytoken {
    private int type;
    private Object value;
    private String text;
    private int offset;

    Yytoken(int type, Object value, String text, int offset) {
      this.type = type;
      this.value = value;
      this.text = text;
      this.offset = offset;
    }
    public int getType() { return type; }
    public Object getValue() { return value; }
    /**
     * Binary operators bind by their precedence (shifts, then + -, then * /, then power); every
     * other token is below 0.
     */
    public int getPrecedence() {
      switch(type) {
        case 7: case 8: return 0;
        case 2: case 3: return 1;
        case 4: case 5: return 2;
        case 6: return 3;
        default: return -1;
      }
    }
    /* The length of the matched text, for yypushback. */
    public int length() { return text.length(); }
    public String toString() { return "'" + text + "' at offset " + offset; }
  }
%}

%eofval{
  return null;
%eofval}

HEX = [0-9a-fA-F]
UUID = {HEX}{8} "-" {HEX}{4} "-" {HEX}{4} "-" {HEX}{4} "-" {HEX}{12}
NUMBER = ([0-9]+ ("." [0-9]*)? | "." [0-9]+) ([eE] [+-]? [0-9]+)?
NAME = [A-Za-z_][A-Za-z_0-9]*

%%

[ \t\r\n]+         { }
"("                { return token(0, yytext()); }
")"                { return token(1, yytext()); }
"+"                { return token(2, yytext()); }
"-"                { return token(3, yytext()); }
"*"                { return token(4, yytext()); }
"/"                { return token(5, yytext()); }
"^" | "**"         { return token(6, yytext()); }
"<<"               { return token(7, yytext()); }
">>"               { return token(8, yytext()); }
"'" [^']* "'"      { return token(9, yytext().substring(1, yylength() - 1)); }
{NAME} ":" {NAME}  { return token(10, yytext()); }
{UUID}             { return token(11, yytext()); }
{NUMBER}           { return token(12, yytext()); }
","                { return token(13, yytext()); }
[^]                { return token(14, yytext()); }
