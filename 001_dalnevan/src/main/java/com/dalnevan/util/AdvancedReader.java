package com.dalnevan.util;

import com.dalnevan.util.io.CharDetector;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class AdvancedReader implements Closeable, Readable {
	protected Object lock = new Object();
	protected Reader in;
	private static final int MAX_SKIP_BUFFER_SZ = 8192;
	private char skipBuffer[] = null;
	private char cb[];
	private boolean skipLF;
	private int lines[], columns[];
	private boolean wasNewLines[];
	private int marks[];
	private boolean wasNewLine, lastWasNewLine;
	private int lineNumber = 1, lastLineNumber = 1;
	private int columnNumber = 1, lastColumnNumber = 1;
	private int begin, current, end;
	private int lastMark;
	private CommentHandler commentHandler;
	private int readLen = 0, maxReadLen = -1;
	
	public AdvancedReader(Reader in, int size) {
    if (size <= 0) {
      throw new IllegalArgumentException("size <= 0");
    }
    this.in = in;
    cb = new char[size];
    lines = new int[size];
    columns = new int[size];
    wasNewLines = new boolean[size];
    // One extra slot lets a mark sit at end, after the last buffered character.
    marks = new int[size + 1];
  }
	
	public AdvancedReader(Reader in) {
    this(in, 512);
	}
	
	private void ensureOpen() throws IOException {
    if (cb == null) {
      throw new IOException("Stream closed");
    }
  }
	
	/**
   * Puts a mark at current cursor position. If current character is not
   * read, this method will attempt to read a character.
   * @return the newly placed mark's index.
   * @throws IOException if stream is closed.
   */
	public int putMark() throws IOException {
    if (marks[current] == 0) {
	    // Reads ahead so the marked position holds a buffered character, which getAtMark then
	    // returns. At end of stream nothing is unread and the mark sits on end. The read may
	    // compact the buffers, so current is read again afterwards.
	    if (current == end && read() >= 0) {
	      unread();
	    }
	    marks[current] = ++lastMark;
    }
    return marks[current];
	}
	
	/**
   * Checks if the cursor is at given position.
   * @param startMark 
   *          query mark index.
   * @return <code>true</code> if provided mark is valid and current cursor 
   *         is at it.
   */
  public boolean isAtMark(int startMark) {
    // Zero marks a position without a mark, so it must never match.
    if (startMark > 0 && marks[current] == startMark) {
      return true;
    }
    return false;
  }
	
  /**
   * Sets cursor to given mark position.
   * @param mark 
   *          mark index.
   * @return <code>true</code> if mark is active, <code>false</code> otherwise.
   */
	public boolean returnToMark(int mark) {
	  // Inclusive of end because a mark may sit one past the last buffered character.
	  for (int i = begin; i <= end; i++) {
     if (marks[i] == mark) {
       current = i;
       synchronizeDataCurrents();
       return true;
     }
	  }
    return false;
	}
	
	/**
   * Calculates how many characters are between given mark and current cursor 
   * position. Characters between start and end positions are not deleted.
   * @param mark 
   *          mark index to count from.
   * @return <code>-1</code> if given mark not found, number of 
   *         non-deleted characters between provided mark index and current 
   *         position.
   */
	public int countToMark(int mark) {
	  int m = begin; 
	  while (m <= end && marks[m] != mark) {
      m++;
	  }
	  if (m > end) {
      return -1;
	  }
    // The mark may lie before or after the cursor.
    return Math.abs(current - m);
	}
	
	/**
   * Returns a character array from given mark to current cursor position.
   * <code>markPos</code> provided must have been previously placed.
   * @param startMarkPos
   *          start mark index.
   * @return <code>null</code> if no mark placed at <code>markPos</code>, 
   *          otherwise returns a character array 
   *          from <code>markPos</code> to the cursor position.
   */
	public char[] readFromMark(int startMarkPos) {
	  // Searches backward, so only a mark at or before the cursor is found. The cursor does not
	  // move.
	  int m = current; 
    while (m >= begin && marks[m] != startMarkPos) {
      m--;
    }
    if (m < begin) {
      return null;
    }
    if (m == current) {
      return new char[0];
    }
    char data[] = new char[current - m];
    System.arraycopy(cb, m, data, 0, data.length);
    return data;
	}
	
	/**
   * Returns a character array from cursor to given mark position.
   * <code>markPos</code> provided must have been previously placed.
   * @param endMarkPos
   *          end mark index.
   * @return <code>null</code> if no mark placed at <code>markPos</code>, 
   *         otherwise returns a character array 
   *         from cursor to end of <code>markPos</code>.
   */
  public char[] readUntilMark(int endMarkPos) {
    // Moves the cursor to the mark without going through the comment handler. Line and column are
    // restored from the recorded values.
    int m = current; 
    while (m <= end && marks[m] != endMarkPos) {
      m++;
    }
    if (m > end) {
      return null;
    }
    if (m == current) {
      return new char[0];
    }
    char data[] = new char[m - current];
    System.arraycopy(cb, current, data, 0, data.length);
    current = m;
    synchronizeDataCurrents();
    return data;
  }
  
  /**
   * Read character at current cursor position. If there are unread characters in the
   * buffer, it is used. Otherwise, character is read from underlying stream.
   * Returning character can be <code>-1</code> only when stream is at the 
   * end. After each read, current cursor position is advanced! 
   * The read character is passed to the comment handler, if one is set. 
   * @return a character read or <code>-1</code> if stream is at the end.
   * @throws IOException if stream is closed or underlying reader fails.
   */
  public int read() throws IOException {
  	// Taken before pread advances the cursor. It is true only when the character comes from the
  	// underlying reader, not when buffered characters are replayed.
  	boolean handleComments = current >= end; 
  	int r = pread();
  	if (commentHandler != null) {
  		r = commentHandler.handleComments(handleComments, r);
  	}
  	return r;
  }
  
  /**
   * Read character at current cursor position. If there are unread characters in the
   * buffer, it is used. Otherwise, character is read from underlying stream.
   * Returning character can be <code>-1</code> only when stream is at the 
   * end. After each read, current cursor position is advanced! 
   * Also note that, this method does not handle comments. 
   * @return a character read or <code>-1</code> if stream is at the end.
   * @throws IOException if stream is closed or underlying reader fails.
   * @see read()
   */
  private int pread() throws IOException {
  	synchronized (lock) {
		  ensureOpen();
	    if (current < end) {
	    	// Restores this position's recorded line and column before advancing past it.
	    	synchronizeDataCurrents();
	      char ch = cb[current++];
	      handleNewLines(ch);
	      return ch;
	    } 
	    ensureCapacity(1);
	    int r;
			if ((r = readUnderlyingReader()) >= 0) {
				end++;
				// The new end slot may still hold a mark of a character that was cleared or moved.
				marks[end] = 0;
				cb[current] = (char) r;
				// Records the state before this character for its position, then advances it. The
				// last* fields always describe the end position, which has no array entry.
				lines[current] = lastLineNumber;
				columns[current] = lastColumnNumber;
				wasNewLines[current] = lastWasNewLine;
				current++;
				lineNumber = lastLineNumber;
				columnNumber = lastColumnNumber;
				handleNewLines(r);
				lastLineNumber = lineNumber;
				lastColumnNumber = columnNumber;
				lastWasNewLine = wasNewLine;
			}
			return r;
		}
  }
  
  private int readUnderlyingReader() throws IOException {
  	// A negative limit means unlimited. Only characters taken from the underlying reader count,
  	// and readLen is never reset, so reaching the limit looks like end of stream.
  	if (maxReadLen >= 0 && readLen >= maxReadLen) {
  		return -1;
  	}
  	int r;
  	if ((r = in.read()) >= 0) {
  		readLen++;
  	}
  	return r;
  }
  
  /**
   * Line and column hold the position of the next character to read. A '\r' sets wasNewLine, and
   * the line advance is applied when the following character is read. A '\n' right after a '\r'
   * clears that pending advance, so "\r\n" counts as one line break. For "a\rb" the state after
   * each read is column 2, column 3 with a pending break, then line 2 column 2.
   */
  private void handleNewLines(int ch) {
  	boolean wasLF, curLF;
  	switch (ch) {
		  case '\r' : wasLF = wasNewLine; 
		  						skipLF = true; curLF = true; break;
		  case '\n' : if (!skipLF) {
		  							wasLF = wasNewLine;
		  						} else {
		  							wasLF = false;
		  							skipLF = false;
		  						}
		  						curLF = false; columnNumber = 1; lineNumber++; break;
		  default   : wasLF = wasNewLine; 
		  						skipLF = false; curLF = false;
  	}
  	if (wasLF) {
			lineNumber++;
			columnNumber = 2;
		} else if ('\n' != ch) {
			columnNumber++;
		}
		wasNewLine = curLF;
  }
  
  /**
   * Reads characters into the given character buffer, advancing the cursor.
   * @param target 
   *          buffer to place characters.
   * @return the number of characters actually read.
   * @throws IOException if stream is closed or underlying reader fails.
   */
  public int read(CharBuffer target) throws IOException {
  	int n = target.remaining();
  	char[] cbuf = new char[n];
  	int r;
  	if ((r = read(cbuf, 0, n)) > 0) {
  		target.put(cbuf, 0, r);
  	}
  	return r;
  }
  
  
  /**
   * Reads characters into a buffer, advancing the cursor.
   * Returns the number of characters actually read, which is less than the 
   * buffer length only if the stream ended.
   * @param cbuf 
   *          buffer to place characters.
   * @return the number of characters actually read.
   * @throws IOException if stream is closed or underlying reader fails.
   */
  public int read(char[] cbuf) throws IOException {
    return read(cbuf, 0, cbuf.length);
  } 
  
  /**
   * Reads characters into a buffer, advancing the cursor.
   * Returns the number of characters actually read, which is less than 
   * <code>len</code> only if the stream ended. Given buffer must have capacity
   * of at least given <code>len</code> value.  
   * @param cbuf 
   *          buffer to place characters.
   * @param off 
   *          beginning offset of given buffer.
   * @param len 
   *          maximum number of characters to put into the buffer.
   * @return the number of characters actually read.
   * @throws IOException if stream is closed or underlying reader fails.
   */
  public int read(char[] cbuf, int off, int len) throws IOException {
  	synchronized (lock) {      
      ensureOpen();
      try {
        if ((len < 0) || (off < 0) || (off > cbuf.length)) {
          throw new IndexOutOfBoundsException();
        } else if (len == 0) {
          return 0;
        }
        int diff = end - current;                                                  
        final int toff = off + len;
        // Grows once for the characters not yet buffered. A zero or negative amount does nothing.
        ensureCapacity(len - diff);
        
        for (int i = off; i < toff; i++) {
        	int ch;
          // Goes through read() so every character passes the comment handler. The lock is
          // reentrant, so the nested synchronized is allowed.
          if ((ch = read()) >= 0) {
            cbuf[i] = (char) ch;
          } else {
            return i - off;
          }
        }
        return len;
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new IndexOutOfBoundsException();
      }
    }
  }
 
  
  /**
   * Returns <code>true</code> if stream is at the end, <code>false</code> otherwise.
   * Current cursor position is left untouched after this method is completed.
   * @return whether stream is at the end or not.
   * @throws IOException if stream is closed.
   */
  public boolean isAtEnd() throws IOException {
  	// Probes the underlying reader only when nothing is buffered ahead, then steps back so the
  	// cursor is unchanged.
  	if (current == end) {
      if (read() < 0) {
        return true;
      }
      unread();
    }
    return false;
  }
  
  /**
   * Moves the cursor one character back and returns that character.
   * @return 
   *      the character before the cursor position, or <code>-1</code> if does
   *      not exists.
   * @throws IOException if stream is closed.
   */
  public int unread() throws IOException {
  	synchronized (lock) {      
      ensureOpen();
      if (current <= begin) {
        return -1;
      } else {
        char ch = cb[--current];
        synchronizeDataCurrents();
        return ch;
      }
    } 
  }
  
  /**
   * Moves the cursor <code>len</code> characters back. 
   * @param len the size of the reversing.
   * @throws IOException if stream is closed or not enough characters are buffered.
   */
  public void unread(int len) throws IOException {
  	synchronized (lock) {      
      ensureOpen();
      // len may be at most current - begin, since nothing before begin can be revisited.
      if (current - begin - len < 0) {
        throw new IOException("Not enough characters to unread");
      }  else {
        current = current - len;
        synchronizeDataCurrents();
      }
    } 
  }
  
  private void synchronizeDataCurrents() {
  	// At end there is no per-position entry, so the last* state is used.
  	lineNumber = current == end ? lastLineNumber : lines[current];
  	columnNumber = current == end ? lastColumnNumber : columns[current];
  	wasNewLine = current == end ? lastWasNewLine : wasNewLines[current];
	}

	/**
   * Returns current cursor to its original first position.
   * No characters are removed.
   * @throws IOException if stream is closed.
   */
  public void unreadAll() throws IOException {
    synchronized (lock) {
      ensureOpen();
      current = begin;
      synchronizeDataCurrents();
    }
  }
  
  /**
   * Clears <code>len</code> characters from the beginning 
   * of the current buffer.
   * @param len number of characters to clear.
   * @throws IOException if stream is closed or not enough characters are buffered.
   */
  public void clear(int len) throws IOException {
    synchronized (lock) {
      ensureOpen();
      if (current - begin - len < 0) {
        throw new IOException("Not enough characters to clear");
      } else {
        // Only moves begin. The data stays in the arrays until ensureCapacity compacts them. Marks
        // before begin can no longer be found.
        begin += len;
      }
    }
  }
  
  /**
   * Clears the last <code>len</code> characters before the current cursor
   * position.
   * @param len number of characters to clear.
   * @throws IOException if stream is closed or not enough characters are buffered.
   */
  public void clearLast(int len) throws IOException {
    synchronized (lock) {
      ensureOpen();
      if (current - begin - len < 0) {
        throw new IOException("Not enough characters to clear");
      } else if (current != end) {
      	// Shifts the characters after the cursor, with their recorded line, column and marks, left
      	// over the removed ones; the marks take one extra slot, so a mark at end moves with it.
      	// Their line and column values keep what was recorded at first read.
      	System.arraycopy(cb, current, cb, current - len, end - current);
      	System.arraycopy(lines, current, lines, current - len, end - current);
      	System.arraycopy(columns, current, columns, current - len, end - current);
      	System.arraycopy(wasNewLines, current, wasNewLines, current - len, end - current);
      	System.arraycopy(marks, current, marks, current - len, end + 1 - current);
      }
      current -= len;
      end -= len;
    }
  }
  
  /**
   * Clears all characters from the current buffer up to the current cursor
   * position.
   * @throws IOException if stream is closed.
   */
  public void clearAll() throws IOException {
    synchronized (lock) {
      ensureOpen();
      begin = current;
    }
  } 
  
  /**
   * Checks whether the underlying reader is currently ready to read.
   * @return <code>true</code> if ready to read, <code>false</code> otherwise.
   * @throws IOException if stream is closed.
   */
  public boolean ready() throws IOException {
    synchronized (lock) {
       ensureOpen();
       return in.ready();
    }
  }
  
  /**
   * Not supported, use marks instead.
   */
  public void mark(int readAheadLimit) throws IOException {
  	throw new IOException("mark/reset not supported");
  } 
  
  /**
   * Not supported, use marks instead.
   */
  public void reset() throws IOException {
  	throw new IOException("mark/reset not supported");
  }
  
  /**
   * Not supported, use marks instead.
   */
  public boolean markSupported() {
  	return false;
  }

  /**
   * Closes the reader and nullifies the current buffer.
   */
  public void close() throws IOException {
  	// After this, ensureOpen fails on every locked operation.
  	in.close();
  	cb = null;
  	lines = null;
    columns = null;
    wasNewLines = null;
  }
  
  /**
   * @see skip(long, boolean)
   */
  public long skip(long n) throws IOException {
  	return skip(n, false);
  }
  
  /**
   * @see clearLast(int)
   */
  public long skip(long n, boolean isKeepBuffer) throws IOException {
  	if (n < 0L) {
      throw new IllegalArgumentException("skip value is negative");
    }
    int nn = (int) Math.min(n, MAX_SKIP_BUFFER_SZ);    
    synchronized (lock) {
      ensureOpen();
      int np;
      if ((np = end - current) > 0) {
      	if (n <= np) {
          // Advances first so clearLast removes exactly the skipped characters behind the new
          // cursor.
          current = (int) (current + n);
          if(!isKeepBuffer) {
            clearLast((int) n);
          }
          synchronizeDataCurrents();
          return n;
        }
        // Buffered characters ahead of the cursor are dropped and counted as skipped.
        end = current;
        n -= np;
      }
      long r = 0; 
      if (n > 0) {                                 
        if (skipBuffer == null || skipBuffer.length < nn) {
          skipBuffer = new char[nn];
        }
        long r0 = n, nc; 
        while (r0 > 0 && (nc = read(skipBuffer, 0, (int) Math.min(r0, nn))) > 0) {
          r0 -= nc;
          if(!isKeepBuffer) {
            // Clears each chunk so skipping a long stream does not grow the buffer. The chunk size
            // is capped at MAX_SKIP_BUFFER_SZ.
            clearLast((int) nc);
          }
        }
        r = n - r0;
      }
      return np + r;
    }
  }
  
  /**
   * Returns current line number of the cursor position.
   * @return current line number.
   */
  public int getLineNumber() {
    return lineNumber;
  }
  
  /**
   * Returns current column number of the cursor position.
   * @return current column number.
   */
  public int getColumnNumber() {
    return columnNumber;
  }
  
  /**
   * Returns the character at provided mark.
   * @param mark the {@link #putMark()} index to 
   *             get character from.
   * @return the character at provided mark or -1 if does not exists.
   */
  public int getAtMark(int mark) {
    int r = -1;
    for (int i = begin; i <= end; i++) {
      if (marks[i] == mark) {
        r = i == this.end ? -1 : cb[i];
        break;
      }
    }
    return r;
  }
  
  /**
   * Returns the current line number at provided mark.
   * @param mark the {@link #putMark()} index to 
   *             get line number from.
   * @return the current line number at provided mark 
   *         or <code>-1</code> if does not exists.
   */
  public int getLineNumberAtMark(int mark) {
    int r = -1;
    for (int i = begin; i <= end; i++) {
      if (marks[i] == mark) {
        r = i == this.end ? lastLineNumber : lines[i];
        break;
      }
    }
    return r;
  }
  
  /**
   * Returns the current column number at provided mark.
   * @param mark the {@link #putMark()} index to 
   *             get column number from.
   * @return the current column number at provided mark 
   *         or <code>-1</code> if does not exists.
   */
  public int getColumnNumberAtMark(int mark) {
    int r = -1;
    for (int i = begin; i <= end; i++) {
      if (marks[i] == mark) {
        r = i == this.end ? lastColumnNumber : columns[i];
        break;
      }
    }
    return r;
  }
  
  /**
   * Makes room for <code>n</code> more characters by moving the buffered data
   * to the start of the buffers, doubling them if that is not enough.
   */
  private void ensureCapacity(int n) {
    if (cb.length - end < n) {
      char oldCb[] = cb;
      int oldLines[] = lines;
      int oldColumns[] = columns;
      boolean oldWasNewLines[] = wasNewLines;
      int oldMarks[] = marks;
      // Compacts in place when the space freed before begin is enough. Otherwise it doubles once,
      // and pread still calls this for every new character. Overlapping System.arraycopy behaves
      // as if copied through a temporary array, so the in-place shift is sound. Example: size 512,
      // begin 100, end 512, n 1 shifts 412 chars to index 0 without allocating.
      if (cb.length - end + begin < n) {
        cb = new char[2 * oldCb.length];
        lines = new int[cb.length];
        columns = new int[cb.length];
        wasNewLines = new boolean[cb.length];
        marks = new int[cb.length + 1];
      }
      System.arraycopy(oldCb, begin, cb, 0, end - begin);
      System.arraycopy(oldLines, begin, lines, 0, end - begin);
      System.arraycopy(oldColumns, begin, columns, 0, end - begin);
      System.arraycopy(oldWasNewLines, begin, wasNewLines, 0, end - begin);
      // Copies one extra slot so a mark placed at end survives the move. Positions change here,
      // but marks move with their characters.
      System.arraycopy(oldMarks, begin, marks, 0, end + 1 - begin);
      end -= begin;
      current -= begin;
      begin = 0;
    }
  }
	
	public boolean readUntil(Appendable builder, Character escapeChar, char... ends) throws IOException {
		return readUntil(builder, escapeChar, false, ends);
	}
	
	public boolean readUntil(Appendable builder, Character escapeChar, boolean stopAtWhiteSpace, char... ends) throws IOException {
		return readUntil(builder, escapeChar, stopAtWhiteSpace, null, ends);
	}
	
	public boolean readUntil(Appendable builder, Character escapeChar, Pattern endCharacterPattern) throws IOException {
		return readUntil(builder, escapeChar, false, endCharacterPattern);
	}
	
	public boolean readUntil(Appendable builder, Character escapeChar, boolean stopAtWhiteSpace, Pattern endCharacterPattern) 
			throws IOException {
		return readUntil(builder, escapeChar, stopAtWhiteSpace, endCharacterPattern, null);
	}

	private boolean readUntil(Appendable builder, Character escapeChar, boolean stopAtWhiteSpace, Pattern endCharacterPattern, char... ends) 
			throws IOException {		
		boolean found = false;
		boolean escaped = false;
		int r;
		while ((r = read()) != -1) {
			char ch = (char) r;
			// A character following an unescaped escapeChar is never tested against ends or the
			// pattern, but whitespace still stops. The terminator is consumed and not appended.
			// Returns true only when a terminator was found, false at end of stream.
			if ((stopAtWhiteSpace && Character.isWhitespace(r)) || 
					(!escaped && ((ends != null && isIn(ch, ends)) || 
							(endCharacterPattern != null && 
							 endCharacterPattern.matcher(Character.toString(ch)).matches())))) {
				found = true;
				break;
			}
			// A second escape right after an escape is literal, so a doubled escape does not
			// escape the next character.
			if (!escaped && escapeChar != null && r == escapeChar) {
				escaped = true;
			} else {
				escaped = false;
			}
			if (builder != null) {
				builder.append(ch);
			}
		}
		return found;
	}
	
	public boolean readUntil(Appendable builder, CharDetector detector) throws IOException {
		int r;
		while ((r = read()) != -1) {
			// The character the detector stops at is consumed and not appended.
			if (detector.detect((char) r)) {
				return true;
			}
			if (builder != null) {
				builder.append((char) r);
			}
		}
		return false;
	}
	
	public boolean unreadUntil(StringBuilder builder, char... ends) throws IOException {
		return unreadUntil(builder, false, ends);
	}
	
	public boolean unreadUntil(StringBuilder builder, boolean stopAtWhiteSpace, char... ends) throws IOException {
		boolean found = false;
		int r;
		while ((r = unread()) != -1) {
			char ch = (char) r;
			if ((stopAtWhiteSpace && Character.isWhitespace(r)) || isIn(ch, ends)) {
				found = true;
				break;
			}
			if (builder != null) {
				builder.append(ch);
			}
		}
		// Reverses the whole builder, including anything it held before, so collected characters
		// read in forward order. A matched terminator is left after the cursor.
		if (builder != null) {
			builder.reverse();
		}
		return found;
	}

	/**
	 * Returns false for an empty array.
	 */
	public static boolean isIn(char cc, char[] ends) {
		for (char c : ends) {
			if (cc == c) {
				return true;
			}
		}
		return false;
	} 
	
	public CommentHandler getCommentHandler() {
		return commentHandler;
	}

	public void setCommentHandler(CommentHandler commentHandler) {
		this.commentHandler = commentHandler;
	}

	public int getMaxReadLen() {
		return maxReadLen;
	}

	public void setMaxReadLen(int maxReadLen) {
		this.maxReadLen = maxReadLen;
	}

	
	/**
	 * The handler gets a flag (true for characters fresh from the underlying reader) and the
	 * character, and returns the character read() delivers. internalRead uses pread to avoid
	 * re-entering the handler. getCurrentPosition is a buffer index and changes when buffers are
	 * compacted.
	 */
	public abstract class CommentHandler {
		private boolean forceReanalyze = false;
		
		public abstract int handleComments(boolean ended, int r) throws IOException;
		
		/**
		 * Characters read here pass no analysis, so once unread they are analysed when replayed,
		 * until a character comes fresh from the underlying reader.
		 */
		protected final int internalRead() throws IOException {
			forceReanalyze = true;
			return pread();
		}
		
		/**
		 * A handler that is no longer the one set on its reader is deactivated.
		 */
		public boolean isDeactivated() {
			return commentHandler != this;
		}
		
		public boolean isForceReanalyze() {
			return forceReanalyze;
		}
		
		public void setForceReanalyze(boolean forceReanalyze) {
			this.forceReanalyze = forceReanalyze;
		}
		
		protected final int getCurrentPosition() {
			return current;
		}
		
		protected final AdvancedReader getReader() {
			return AdvancedReader.this;
		}
		
	}
	
	private static long __LICENCE_ENDS;
	private static final String __MODULE_NAME = "FMK";
	private static final String __LICENCE_VERSION = "2";
	
	static {
		__LICENCE_ENDS = 0;
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA"). 
					generatePublic(new X509EncodedKeySpec(Base64.decode(("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhC"+
								  "zvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==")
								  .toCharArray()))));
			// The RSA-decrypted LC2 must equal the SHA-256 of LC1 encoded as UTF-8.
			if (!Arrays.equals(c.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256")
						.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// LC1 fields are split on '|'. Field 1 is the version, field 2 the module list, field
			// 4 the expiry in epoch milliseconds (blank means none). The expiry is parsed before
			// the version is checked.
			String[] LC1s = LicenceHelper.LC1.split("\\|");
			if (!LC1s[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(LC1s[4]);
			}
			if (!__LICENCE_VERSION.equals(LC1s[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, LC1s[1]));
			}
			// Passes when the module name appears anywhere in field 2.
			if (!LC1s[2].matches(".*\\;?"+__MODULE_NAME+"\\;?.*")) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(LC1s);
		} catch (LicenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
		} 
	}
	
	private static void checkLicence() {
		// An expiry of zero or less never expires.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
