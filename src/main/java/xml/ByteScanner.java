/*
 * Scans a byte array with one movable cursor: seek moves it to the next match of a byte pattern,
 * skip jumps it ahead, and substring decodes any absolute range.
 */
package xml;

// Holds the whole input in memory.
public final class ByteScanner
{
	private byte[] data;
	private int position;


	public ByteScanner(byte[] bytes)
	{
		data = bytes;
	}


	public boolean seek(byte[] bytes)
	{
		// Stops where the whole pattern fits; an empty pattern matches at once.
		while (this.position < data.length && !matchesAt(this.position, bytes))
		{
			this.position++;
		}
		return (this.position < data.length);
	}

	
	public boolean skip(int count)
	{
		this.position += count;
		return (this.position < data.length);
	}

    public int getPosition()
    {
        return this.position;
    }

	
	private boolean matchesAt(int pos, byte[] match)
	{
		for (int a = 0; a < match.length; a++)
		{
			if (pos + a >= data.length) return false;
			if (match[a] != data[pos+a]) return false;
		}
		return true;
	}

	
	/**
	 * Decodes with the platform default charset, ignoring the cursor.
	 */
	public String substring(int pos, int length)
	{
		return new String(this.data, pos, length);
	}
}
