/*
 * Paints a preview of the next block group as a black background, a "NEXT" label and the group's
 * colored cells scaled into a centered square. setNext stores the group and requests a repaint,
 * and paintComponent reads it back on each paint.
 */
package us.lorbetec.bombdrop;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

public class PreviewPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private BlockGroup next;

	public void setNext(BlockGroup next)
	{
		this.next = next;
		repaint();
	}

	@Override
	public void paintComponent(Graphics g)
	{
		g.setColor(Color.black);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		if (next != null)
		{
			int buffer = 8;
			
			int width = getWidth() - 2*buffer;
			int height = getHeight() - 2 * buffer;
			
			// Each side is rounded down to a multiple of 4 so a 4x4 grid divides it evenly; a
			// 100x120 panel gives 84 and 104.
			width -= width % 4;
			height -= height % 4;
			
			// Draw Label
			g.setColor(Color.white);
			g.setFont(new Font("DejaVu Sans",Font.BOLD,12));
			g.drawString("NEXT", 12, 12);
			
			int xbuffer = 0;
			int ybuffer = 16;
			
			// The longer side shrinks to match the shorter one and the square is centered along
			// it; 84x104 gives ybuffer 16+10=26 and an 84x84 area, so 4x4 cells are 21 pixels.
			if (width > height)
			{
				xbuffer += (width - height)/2;
				width = height;
			}
			else
			{
				ybuffer += (height - width)/2;
				height = width;
			}

			Color[][] blocks = next.getBlocks();
			
			// Center a 2x2 piece inside a 4x4 grid
			if (blocks.length == 2)
			{
				Color[][] preview = new Color[4][];
				preview[0] = new Color[4];
				preview[1] = new Color[4];
				preview[1][1] = blocks[0][0];
				preview[1][2] = blocks[0][1];
				preview[2] = new Color[4];
				preview[2][1] = blocks[1][0];
				preview[2][2] = blocks[1][1];
				preview[3] = new Color[4];
				blocks = preview;
			}

			// Cells are read as blocks[y][x] while both bounds and cell sizes come from
			// blocks.length, so the grid must be square.
			for (int x = 0; x < blocks.length; x++)
				for (int y = 0; y < blocks[x].length; y++)
					if (blocks[y][x] != null)
					{
						g.setColor(blocks[y][x]);
						g.fillRect(xbuffer + buffer + x*width/blocks.length,
								ybuffer + buffer + y*height/blocks.length,
								width/blocks.length,
								height/blocks.length);
						
						g.setColor(blocks[y][x].darker());
						g.drawRect(xbuffer + buffer + x*width/blocks.length,
								ybuffer + buffer + y*height/blocks.length,
								width/blocks.length,
								height/blocks.length);
					}
		}
	}
}
