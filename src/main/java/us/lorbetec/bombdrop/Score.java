/*
 * Tracks cleared lines, score and drop count, and shows lines plus either score or drops in two
 * stacked labels. Every mutator calls updateLabel so the labels follow the fields, and the level
 * derived from lines indexes into DELAYS.
 */
package us.lorbetec.bombdrop;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Score extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * getLevel clamps its result to the last index, so any level is a valid index here.
	 */
	public static final int[] DELAYS = {53,49,45,41,37,33,28,22,17,11,10,9,8,7,6,6,6,5,5,4,3};

	private int lines;
	private int score;
	private int drops;

	private JLabel linesL = new JLabel();
	private JLabel scoreL = new JLabel();

	private boolean showDrops;

	public Score()
	{
		super();

		super.setLayout(new GridLayout(2,1));
		
		super.add(linesL);
		super.add(scoreL);

		reset();
	}

	public synchronized int addLines(int add)
	{
		lines += add;

		// The multiplier uses the total after adding: 8 lines plus 2 gives 10, so the score grows
		// by 100*2=200. Counts other than 1 to 4 add lines but no score.
		if (add == 1)
			score += 40 * (lines/10 + 1);
		else if (add == 2)
			score += 100 * (lines/10 + 1);
		else if (add == 3)
			score += 300 * (lines/10 + 1);
		else if (add == 4)
			score += 1200 * (lines/10 + 1);

		updateLabel();

		return lines;
	}

	public void updateLabel()
	{
		linesL.setText("Lines: " + lines);
		if (showDrops)
			scoreL.setText("Drops: " + drops);
		else
			scoreL.setText("Score: " + score);
		this.repaint();
	}

	public int getLevel()
	{
		if (lines/10 < DELAYS.length - 1)
			return lines/10;
		else
			return DELAYS.length - 1;
	}

	public synchronized void reset()
	{
		lines = 0;
		score = 0;
		drops = 0;
		updateLabel();
	}

	public void addScore(int i)
	{
		score += i;
		updateLabel();
	}

	public void addDrop()
	{
		drops += 1;
		updateLabel();
	}

	public void displayDrops(boolean b)
	{
		showDrops = b;
		updateLabel();
	}
}
