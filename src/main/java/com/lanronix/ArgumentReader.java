/*
 * Tokenizes a command-line style string by keeping a cursor into the text. Each keyword match and
 * each read consumes characters, then skips whitespace and expands any -earg= argument found there
 * by splicing its decoded text into the input. The mark records where the last keyword match
 * attempt or input reset began, so peekWord can return the word at that spot after the cursor has
 * moved on. matches, matchesIgnoreCase and the read methods all advance the same cursor, and the
 * numeric reads throw NumberFormatException on text that is not a number.
 */
package com.lanronix;

import java.io.UnsupportedEncodingException;

public class ArgumentReader {

	private String text;
    private int position;
    /**
     * Cached length of text; setInput resets it whenever -earg= expansion replaces the text.
     */
    private int length;
    /**
     * Start of the last keyword match attempt, or of the input after a reset; peekWord reads from
     * here, not from position.
     */
    private int markPosition;
    
    public ArgumentReader(String input) {
    	this.setText(input);
    }
    
    /**
     * Expansion runs before the mark is set, so the mark lands after leading whitespace and after
     * any expanded argument.
     */
    private void setInput(String input, int position) {
        this.text = input;
        this.length = input.length();
        this.position = position;
        this.skipWhitespaceAndExpand();
        this.markPosition = this.position;
    }

    public boolean atEnd() {
        return this.position >= this.length;
    }
    
    /**
     * Bounds-checked, so at the end of the text it returns false instead of throwing.
     */
    public boolean isNextChar(char lookAhead) {
    	return this.position >= 0 && this.position < this.length && this.text.charAt(this.position)==lookAhead;
    }

    /*
     * Check if keyword is at the current location; on a match, advance past it
     * and any following whitespace.
     */
    private boolean matchAt(boolean ignoreCase, String keyword) {
        boolean retval = false;
        int len = keyword.length();
        // The mark is recorded before the test, so it moves even when the keyword does not match.
        this.markPosition = this.position;
        // regionMatches returns false when fewer than len characters remain, so a keyword running
        // past the end never matches.
        if (this.text.regionMatches(ignoreCase, this.position, keyword, 0, len)) {
            retval = true;
            this.position += len;
            this.skipWhitespaceAndExpand();
        }
        return retval;
    }
    
    /*
     * Set new input for this reader
     */
    private void setText(String input) {
    	this.setInput(input, 0);
    }
    
    /*
     * Skip whitespace; if an -earg= argument follows, decode it in place
     */
    public void skipWhitespaceAndExpand() {
		while (this.position < this.length && Character.isWhitespace(this.text.charAt(this.position))) this.position++;
		// regionMatches returns false near or at the end of the text, so no separate bounds check
		// is needed here.
		if (this.text.regionMatches(this.position, "-earg=", 0, 6)) {
			int startpos = this.position;
			// If decoding throws UnsupportedEncodingException, the cursor goes back to the start
			// of -earg= and the argument stays in the text unexpanded.
			try {
				this.position += 6;
				String encoded = null;
				// -earg=xyz or
				// -earg="string with spaces"
				if (this.isNextChar('"')) {
					this.position++;
					int endquote = this.text.indexOf('"', this.position);
					// indexOf gives -1 when there is no closing quote, which is below position, so
					// the rest of the text becomes the argument.
					if (endquote < this.position) {
						encoded = this.text.substring(this.position);
						this.position = this.length;
					} else {
						encoded = this.text.substring(this.position, endquote);
						// The cursor moves past the closing quote so it is not left in the
						// remainder.
						this.position = endquote+1;
					}
				} else {
					int nextSpace = this.text.indexOf(' ', this.position+2);
					// Without a following space the argument runs to the end of the text.
					if (nextSpace < this.position) {
						encoded = this.text.substring(this.position);
						this.position = this.length;
					} else {
						encoded = this.text.substring(this.position, nextSpace);
						// The cursor stops on the space, so the spliced remainder keeps its
						// separator.
						this.position = nextSpace;
					}
				}
				String decoded;
				// A leading '!' selects xorDecode; any other first character goes to
				// unscrambleString.
				if (encoded.charAt(0)=='!') decoded = OneServerActivity.xorDecode(encoded);
				else decoded = OneServerActivity.unscrambleString(encoded);
				// When the argument was the whole input the decoded text replaces it; otherwise it
				// is spliced between prefix and remainder and scanning restarts at startpos, so
				// the decoded text is itself whitespace-skipped and checked for a further -earg=.
				// Example: "open -earg=X rest" with startpos 5 becomes "open " + decoded + "
				// rest", position 5.
				if (startpos==0 && this.atEnd()) this.setText(decoded);
				else this.setInput(this.text.substring(0, startpos) + decoded + this.text.substring(this.position), startpos);
			} catch (UnsupportedEncodingException ex) {
				// Restore position
				this.position = startpos;
			}
		}
    }
    
    public boolean matchesIgnoreCase(String keyword) {
    	return matchAt(true, keyword);
    }
    
    public boolean matches(String keyword) {
    	return matchAt(false, keyword);
    }
        
    /*
     * Read word at current location, dropping quotes and advancing past whitespace
     */
    public String readWord() {
        StringBuffer buf = new StringBuffer();
        char quoteChar = '\0';
        while (this.position < this.length) {
            char c = this.text.charAt(this.position);
            // Whitespace ends the word only outside quotes; quote characters are dropped. Example:
            // the text "a b"c d (with the quotes) yields the word a bc and leaves the cursor on d.
            if (quoteChar=='\0' && Character.isWhitespace(c)) break;
            if (quoteChar!='\0' && c==quoteChar) quoteChar = '\0';
            else if (quoteChar=='\0' && c=='"') quoteChar = c;
            else buf.append(c);
            this.position++;
        }
        this.skipWhitespaceAndExpand();
        return buf.toString();
    }
    
    public short readShort() {
        short value;
        // If a space follows the number, parse up to it and skip onward; otherwise parse the rest
        // and move to the end. On a parse error, including values outside the short range,
        // NumberFormatException is thrown before the cursor moves.
        int nextSpace = this.text.indexOf(' ', this.position);
        if (nextSpace > this.position) {
            value = Short.parseShort(this.text.substring(this.position, nextSpace));
            this.position = nextSpace;
            this.skipWhitespaceAndExpand();
        } else {
            value = Short.parseShort(this.text.substring(this.position));
            this.position = this.length;
        }
        return value;
    }
    
    public int readInt() {
        int value;
        // Same scheme as readShort, for the int range.
        int nextSpace = this.text.indexOf(' ', this.position);
        if (nextSpace > this.position) {
            value = Integer.parseInt(this.text.substring(this.position, nextSpace));
            this.position = nextSpace;
            this.skipWhitespaceAndExpand();
        } else {
            value = Integer.parseInt(this.text.substring(this.position));
            this.position = this.length;
        }
        return value;
    }
    
    public String peekWord() {
		// Reads from the mark and moves neither mark nor cursor; after matches("run") on "run
		// app", it returns "run".
		int nextSpace = this.text.indexOf(' ', this.markPosition);
		String application;
		if (nextSpace > this.markPosition) application = this.text.substring(this.markPosition, nextSpace);
		else application = this.text.substring(this.markPosition);
		return application;
    }
    
    public String readRemainder() {
    	String retval;
    	// At position 0 the whole text is returned and at the end null; either way the cursor
    	// moves to the end, so a second call returns null unless the text is empty.
    	if (this.position <= 0) retval = this.text;
    	else if (this.position >= this.length) retval = null;
    	else retval = this.text.substring(this.position);
		this.position = this.length;
		return retval;
    }
    
}
