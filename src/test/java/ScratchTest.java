import static org.junit.Assert.*;
import org.junit.Test;

public class ScratchTest
{
	@Test
	public void playLevels()
	{
		GameView view = Phone.mainMenu();
		Phone.campaign(1);
		for(int lv = 1; lv <= 10; lv++)
		{
		System.out.println("LEVEL " + view.level);
		for(int round = 0; round < 25 && view.state == 5; round++)
		{
			Side me = view.sides[0];
			int guard = 0;
			while(view.state == 5 && view.turn == 0 && me.selUnit >= 0)
			{
				if(++guard > 40) { System.out.println("STUCK sel=" + me.selUnit + " action=" + me.action + " rsk=" + view.rightSoftKey + " at=" + view.attackTarget); me.commit(); continue; }
				GameUnit u = view.units[me.selUnit];
				Phone.fireAt(u.tileX, u.tileY);
				if(view.state == 20) { Phone.key(Phone.RIGHT_SOFT); continue; }
				// move toward the nearest enemy: pick reachable tile nearest
				int bx = u.tileX, by = u.tileY, bd = 9999;
				for(int k = view.sides[1].firstUnit; k < view.sides[1].firstUnit + view.sides[1].unitCount; k++)
				{
					GameUnit e = view.units[k];
					if(e.dead) continue;
					for(int x = 0; x < view.mapCols; x++) for(int y = 0; y < view.mapRows; y++)
						if(view.distances[x][y] >= 0)
						{
							int d = (x-e.tileX)*(x-e.tileX)+(y-e.tileY)*(y-e.tileY);
							if(d < bd) { bd = d; bx = x; by = y; }
						}
				}
				Phone.fireAt(bx, by);
				Phone.until("move", () -> me.action == 10);
				if(view.state == 20) Phone.key(Phone.RIGHT_SOFT);
				if(view.state != 5) break;
				int t = view.findNextTarget(view.activeUnits - 1);
				if(t >= 0) { Phone.cursorTo(view.units[t].tileX, view.units[t].tileY); Phone.key(Phone.FIRE); Phone.until("attack", () -> me.action == 10); }
				else Phone.key(Phone.RIGHT_SOFT);
				System.out.println("unit done sel=" + me.selUnit + " state=" + view.state);
			}
			if(view.state == 5 && view.turn == 0 && me.selUnit < 0) Phone.key(Phone.RIGHT_SOFT);
			Phone.until("player turn", () -> view.turn == 0 || view.state != 5);
			System.out.println("round " + round + " state " + view.state + " turnCount " + view.turnCount);
			if(view.state == 29) { Phone.key(Phone.LEFT_SOFT); }
		}
		System.out.println("END state " + view.state + " level " + view.level);
		if(view.state == 20) Phone.key(Phone.RIGHT_SOFT);
		if(view.state == 29) Phone.key(Phone.LEFT_SOFT);
		if(view.state == 5) { view.state = 34; view.comboIndex = 0; int[] seq = {Phone.RIGHT, 51, 57, Phone.DOWN}; for(int c : seq) Phone.key(c); }
		if(view.state == 41) { Phone.key(Phone.RIGHT_SOFT); Phone.key(Phone.RIGHT_SOFT); break; }
		Phone.until("victory", () -> view.state == 40);
		Phone.until("briefing", () -> { if(view.state == 40) Phone.key(Phone.FIRE); return view.state == 33 || view.state == 44; });
		if(view.state == 44) break;
		Phone.key(Phone.FIRE);
		Phone.until(29);
		Phone.key(Phone.LEFT_SOFT);
		Phone.until(5);
		}
		System.out.println("FINAL state " + view.state + " level " + view.level);
	}
}
