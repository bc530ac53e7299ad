package us.lorbetec.bombdrop.bombs;

import java.awt.Color;

public class BigBomb extends Bomb
{
	public BigBomb(int x, int y)
	{
		super(x, y);
	}

	public BigBomb(int x, int y, Color[][] matrix)
	{
		super(x, y);

		// Reads the cells above, and those to the left unless x is 0, so c must be non-null and
		// y at least 1.
		Color c = matrix[y][x];

		// Moves the location to the top-left corner of the same-coloured block.
		if (c.equals(matrix[y-1][x]))
			if (x > 0 && c.equals(matrix[y-1][x-1]))
				super.setLocation(x-1,y-1);
			else
				super.setLocation(x,y-1);
		else if (x > 0 && c.equals(matrix[y][x-1]))
			super.setLocation(x-1,y);
	}

	@Override
	public boolean equals(Object o)
	{
		boolean same = false;
		
		if (this == o) same = true;

		else if (o instanceof BigBomb)
			same = super.equals(o);

		else same = false;
		
		return same;
	}
}
