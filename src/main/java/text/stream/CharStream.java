/*
 * Reads characters from a Reader into a circular buffer and records a line and column for each
 * character. beginToken marks where a token starts, and readChar moves forward. backup steps back
 * so that the same characters can be read again. fillBuff refills the buffer, either by wrapping
 * to the start or by growing it, so that the current token is never overwritten. getImage and the
 * begin and end getters then report the token's text and position.
 */
package text.stream;

import java.io.IOException;
import java.io.Reader;

public class CharStream {
	  /**
	   * Current capacity of all three parallel arrays; it grows by 2048 at a time.
	   */
	  int bufsize;
	  /**
	   * Index up to which fillBuff may read, kept below tokenBegin after a wrap so the token is
	   * preserved.
	   */
	  int available;
	  int tokenBegin;
	/**
	 * Index of the last character returned. It starts at -1, so the first read lands on index 0.
	 */
	public int bufferPos = -1;
	  protected int bufline[];
	  protected int bufcolumn[];
	  protected int column = 0;
	  protected int line = 1;
	  protected boolean prevCharIsCR = false;
	  protected boolean prevCharIsLF = false;
	  protected Reader inputStream;
	  protected char buffer[];
	  /**
	   * One past the last index filled from the Reader.
	   */
	  protected int maxNextCharInd = 0;
	  /**
	   * Count of backed-up characters that readChar replays without reading the Reader again.
	   */
	  protected int inBuf = 0;
	  protected int tabSize;

	  public CharStream(Reader dstream, int startline, int startcolumn) {
	    this(dstream, startline, startcolumn, 4096);
	  }

	  public CharStream(Reader dstream, int startline, int startcolumn, int buffersize)
	  {
	    tabSize = 8;
	    inputStream = dstream;
	    line = startline;
	    // Set one lower because updateLineColumn increments before recording, so the first
	    // character gets startcolumn.
	    column = startcolumn - 1;
	    bufsize = buffersize;
	    available = bufsize;
	    buffer = new char[buffersize];
	    bufline = new int[buffersize];
	    bufcolumn = new int[buffersize];
	  }

	  /**
	   * tokenBegin is -1 during this read, so a refill treats no token as needing to be kept.
	   */
	  public char beginToken() throws IOException {
	    tokenBegin = -1;
	    char c = readChar();
	    tokenBegin = bufferPos;
	    return c;
	  }

	  protected void updateLineColumn(char c) {
	    column++;
	    if (prevCharIsLF)
	    {
	      prevCharIsLF = false;
	      // Sets column to 1 and adds 1 to line. The break is counted on the character after LF,
	      // so CRLF counts as one break.
	      line += column = 1;
	    } else
	    if (prevCharIsCR)
	    {
	      prevCharIsCR = false;
	      if (c == '\n')
	      {
	        prevCharIsLF = true;
	      } else
	      {
	        line += column = 1;
	      }
	    }
	    switch (c)
	    {
	    case 13: // '\r'
	      prevCharIsCR = true;
	      break;

	    case 10: // '\n'
	      prevCharIsLF = true;
	      break;

	    case 9: // '\t'
	      column--;
	      // Moves to the next tab stop. For example, if the previous column was 3, the tab records
	      // column 3 + (8 - 3) = 8.
	      column += tabSize - column % tabSize;
	      break;
	    }
	    bufline[bufferPos] = line;
	    bufcolumn[bufferPos] = column;
	  }

	  /**
	   * Grows the arrays by 2048 and moves the token to index 0. With bufsize 4096, tokenBegin
	   * 4000 and bufferPos 50, the 96-character tail is copied first and then 50 characters from
	   * the start, leaving bufferPos at 146.
	   */
	  protected void expandBuff(boolean wrapAround)
	  {
	    char newbuffer[] = new char[bufsize + 2048];
	    int newbufline[] = new int[bufsize + 2048];
	    int newbufcolumn[] = new int[bufsize + 2048];
	    try
	    {
	      if (wrapAround)
	      {
	        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
	        System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufferPos);
	        buffer = newbuffer;
	        System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
	        System.arraycopy(bufline, 0, newbufline, bufsize - tokenBegin, bufferPos);
	        bufline = newbufline;
	        System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
	        System.arraycopy(bufcolumn, 0, newbufcolumn, bufsize - tokenBegin, bufferPos);
	        bufcolumn = newbufcolumn;
	        maxNextCharInd = bufferPos += bufsize - tokenBegin;
	      } else
	      {
	        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
	        buffer = newbuffer;
	        System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
	        bufline = newbufline;
	        System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
	        bufcolumn = newbufcolumn;
	        maxNextCharInd = bufferPos -= tokenBegin;
	      }
	    }
	    catch(Throwable t)
	    {
	      // Any copy failure becomes an Error, so callers do not have to handle it.
	      throw new Error(t.getMessage());
	    }
	    available = bufsize += 2048;
	    tokenBegin = 0;
	  }

	  /**
	   * Returns the last len characters ending at bufferPos, in two pieces when they cross the
	   * wrap point.
	   */
	  public char[] getSuffix(int len)
	  {
	    char ret[] = new char[len];
	    if (bufferPos + 1 >= len)
	    {
	      System.arraycopy(buffer, (bufferPos - len) + 1, ret, 0, len);
	    } else
	    {
	      System.arraycopy(buffer, bufsize - ((len - bufferPos) - 1), ret, 0, (len - bufferPos) - 1);
	      System.arraycopy(buffer, 0, ret, (len - bufferPos) - 1, bufferPos + 1);
	    }
	    return ret;
	  }

	  protected void fillBuff() throws IOException {
	    if (maxNextCharInd == available)
	    {
	      if (available == bufsize)
	      {
	        // When more than 2048 free characters lie before the token, reading wraps to index 0
	        // and stops at tokenBegin.
	        if (tokenBegin > 2048)
	        {
	          bufferPos = maxNextCharInd = 0;
	          available = tokenBegin;
	        } else
	        if (tokenBegin < 0)
	        {
	          // No token is in progress, so reading starts over at index 0.
	          maxNextCharInd = bufferPos = 0;
	        } else
	        {
	          expandBuff(false);
	        }
	      } else
	      if (available > tokenBegin)
	      {
	        // The token lies behind the read position, so reading may continue to the end of the
	        // array.
	        available = bufsize;
	      } else
	      if (tokenBegin - available < 2048)
	      {
	        // The gap before the token is under 2048, so the buffer grows and is unwrapped.
	        expandBuff(true);
	      } else
	      {
	        available = tokenBegin;
	      }
	    }
	    try
	    {
	      int i;
	      // End of input closes the Reader and is reported as an IOException.
	      if ((i = inputStream.read(buffer, maxNextCharInd, available - maxNextCharInd)) == -1)
	      {
	        inputStream.close();
	        throw new IOException();
	      }
	      maxNextCharInd += i;
	      return;
	    }
	    catch(IOException e)
	    {
	      // Undoes the increment made by readChar; backup(0) then wraps a -1 position to the
	      // array's end.
	      bufferPos--;
	      backup(0);
	      if (tokenBegin == -1)
	        tokenBegin = bufferPos;
	      throw e;
	    }
	  }

	  /**
	   * Stepped-back characters are re-read from the buffer, and their stored positions are
	   * reused.
	   */
	  public void backup(int amount) {
	    inBuf += amount;
	    if ((bufferPos -= amount) < 0)
	      bufferPos += bufsize;
	  }

	  /**
	   * When the token crosses the wrap point, the text from tokenBegin to the end is joined with
	   * the text from index 0.
	   */
	  public String getImage() {
	    if (bufferPos >= tokenBegin)
	      return new String(buffer, tokenBegin, bufferPos - tokenBegin + 1);
	    else
	      return (new StringBuffer()).append(new String(buffer, tokenBegin, bufsize - tokenBegin)).append(new String(buffer, 0, bufferPos + 1)).toString();
	  }

	  public int getBeginColumn() {
	    return bufcolumn[tokenBegin];
	  }

	  public int getBeginLine() {
	    return bufline[tokenBegin];
	  }

	  public int getEndColumn() {
	    return bufcolumn[bufferPos];
	  }

	  public int getEndLine() {
	    return bufline[bufferPos];
	  }

	  /**
	   * Replayed characters skip updateLineColumn, so their recorded positions are not counted
	   * twice.
	   */
	  public char readChar() throws IOException {
	    if (inBuf > 0)
	    {
	      --inBuf;
	      if (++bufferPos == bufsize)
	        bufferPos = 0;
	      return buffer[bufferPos];
	    }
	    if (++bufferPos >= maxNextCharInd)
	      fillBuff();
	    char c = buffer[bufferPos];
	    updateLineColumn(c);
	    return c;
	  }
}
