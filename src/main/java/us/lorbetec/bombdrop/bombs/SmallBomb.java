/*
 * Equal only to itself or to another SmallBomb that also passes Bomb's equality check.
 */
package us.lorbetec.bombdrop.bombs;

public class SmallBomb extends Bomb
{
	public SmallBomb(int x, int y)
	{
		super(x, y);
	}

	@Override
	public boolean equals(Object o)
	{
		boolean same = false;
		
		if (this == o) same = true;

		else if (o instanceof SmallBomb)
			same = super.equals(o);

		else same = false;
		
		return same;
	}
}
