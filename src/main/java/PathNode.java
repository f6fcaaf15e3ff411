public final class PathNode
{

	public PathNode parent;
	public int tileX;
	public int tileY;
	public int cost;
	public int priority;
	/** 1 while waiting in the open list, 2 once expanded */
	public int state;

	public PathNode(PathNode parent, int tileX, int tileY, int cost, int priority)
	{
		this.parent = parent;
		this.tileX = tileX;
		this.tileY = tileY;
		this.cost = cost;
		this.priority = priority;
		this.state = 1;
	}
}
