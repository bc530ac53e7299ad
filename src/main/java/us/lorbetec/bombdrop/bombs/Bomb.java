package us.lorbetec.bombdrop.bombs;

/**
 * A bomb at a cell of the playing field, where x is the column and y the row.
 */
public abstract class Bomb
{
	private int x;
	private int y;

	/**
	 * @param x the column of the bomb
	 * @param y the row of the bomb
	 */
	public Bomb(int x, int y)
	{
		setLocation(x, y);
	}

	/**
	 * @return the column of the bomb
	 */
	public int getX()
	{
		return x;
	}

	/**
	 * @return the row of the bomb
	 */
	public int getY()
	{
		return y;
	}

	/**
	 * Moves the bomb to another cell.
	 *
	 * @param x the new column
	 * @param y the new row
	 */
	public void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * @return true if o is a bomb at the same cell
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Bomb))
			return false;

		Bomb b = (Bomb) o;
		return x == b.x && y == b.y;
	}
}
