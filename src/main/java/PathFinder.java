/**
 * Finds a four-direction path on the first TileMap layer with A*. It returns the nodes from start
 * to target, or an empty array when the open list empties first. findPath owns all the search
 * state: openList holds the candidate nodes, closedList holds expanded nodes in expansion order,
 * and each node's parent is an index into closedList. relaxNode, isNotClosed, addOpenNode,
 * movementCost and siftUp only work during a search, because findPath sets both lists to null
 * before returning.
 */
final class PathFinder {
   private int startX;
   private int startY;
   private int targetX;
   private int targetY;
   private int[][] openList;
   private int[][] closedList;
   private int[][] path;

   public PathFinder() {
   }

   // A* search. A node is {x, y, cost so far, heuristic, parent index in closedList, total cost};
   // openList is a binary min-heap on the total cost that starts at index 1.
   public final int[][] findPath(int startX, int startY, int targetX, int targetY) {
      this.startX = startX;
      this.startY = startY;
      this.targetX = targetX;
      this.targetY = targetY;
      // Each call starts over. openList[0] is a placeholder, so a node at index i has children 2i
      // and 2i+1.
      this.path = new int[0][];
      this.openList = new int[2][];
      // For example, from (2,3) to (5,1) the start estimate is 3*10 + 2*10 = 50, which is also its
      // total because the cost so far is 0.
      int startHeuristic = this.heuristic(this.startX, this.startY);
      this.openList[0] = new int[0];
      this.openList[1] = new int[]{this.startX, this.startY, 0, startHeuristic, 0, startHeuristic};
      this.closedList = new int[0][];

      while(this.openList.length > 1) {
         // Pops the cheapest node: the root is appended to closedList, the last heap entry moves
         // to the root, the last slot is dropped and the moved entry sifts down.
         this.closedList = resizeArray(this.closedList, this.closedList.length, 1);
         this.closedList[this.closedList.length - 1] = this.openList[1];
         int last = this.openList.length - 1;
         this.openList[1] = this.openList[last];
         this.openList = resizeArray(this.openList, last, -1);
         int heapSize = this.openList.length - 1;

         int child;
         // Sifts down by swapping with the child that has the smaller total, until the node is no
         // larger than both children.
         for(int node = 1; (node << 1) <= heapSize; node = child) {
            int left = node << 1;
            int right = left + 1;
            child = right <= heapSize && this.openList[right][5] < this.openList[left][5] ? right : left;
            if (this.openList[node][5] <= this.openList[child][5]) {
               break;
            }

            int[] swap = this.openList[node];
            this.openList[node] = this.openList[child];
            this.openList[child] = swap;
         }

         // The node just popped; its closedList index becomes the parent of any neighbours added
         // below.
         int current = this.closedList.length - 1;
         // The search stops when the target is popped, not when it is first added to the open
         // list.
         if (this.closedList[current][0] == this.targetX && this.closedList[current][1] == this.targetY) {
            this.path = resizeArray(this.path, 0, 1);
            this.path[this.path.length - 1] = this.closedList[this.closedList.length - 1];

            // walk the parent links back to the start node, whose cost is 0
            while(this.path[0][2] != 0) {
               // Each step prepends the parent, so the finished array runs from the start to the
               // target, both included.
               this.path = resizeArray(this.path, 0, 1);
               this.path[0] = this.closedList[this.path[1][4]];
            }

            this.startX = this.targetX;
            this.startY = this.targetY;
            break;
         }

         int x = this.closedList[current][0];
         int y = this.closedList[current][1];
         int next;
         // A neighbour is added only if it is in bounds, walkable, not already open and not
         // closed. An open neighbour is not added again; relaxNode updates it instead.
         if ((next = y - 1) >= 0 && isWalkable(x, next) && this.relaxNode(x, next, current) && this.isNotClosed(x, next)) {
            this.addOpenNode(x, next, current);
         }

         if ((next = y + 1) < TileMap.getInstance().layers[0].frameWidth && isWalkable(x, next) && this.relaxNode(x, next, current) && this.isNotClosed(x, next)) {
            this.addOpenNode(x, next, current);
         }

         if ((next = x - 1) >= 0 && isWalkable(next, y) && this.relaxNode(next, y, current) && this.isNotClosed(next, y)) {
            this.addOpenNode(next, y, current);
         }

         if ((next = x + 1) < TileMap.getInstance().layers[0].frameHeight && isWalkable(next, y) && this.relaxNode(next, y, current) && this.isNotClosed(next, y)) {
            this.addOpenNode(next, y, current);
         }
      }

      this.openList = null;
      this.closedList = null;
      // An empty result also clears hasTarget2 on Game.hero.
      if (this.path.length == 0) {
         Game.hero.hasTarget2 = false;
      }

      return this.path;
   }

   // Returns true when the cell is not in the open list; otherwise lowers its cost if this parent is cheaper.
   private final boolean relaxNode(int x, int y, int parent) {
      for(int index = this.openList.length - 1; index > 0; --index) {
         if (this.openList[index][0] == x && this.openList[index][1] == y) {
            int cost;
            // For example, a node opened at cost 30 whose new parent has cost 10 drops to 20; its
            // total is recomputed and it moves up the heap.
            if ((cost = this.movementCost(x, y, parent)) < this.openList[index][2]) {
               this.openList[index][2] = cost;
               this.openList[index][4] = parent;
               this.openList[index][5] = this.openList[index][2] + this.openList[index][3];
               this.siftUp(index);
            }

            return false;
         }
      }

      return true;
   }

   /**
    * Scans from the newest entry to the oldest, so each check takes time proportional to the
    * number of nodes expanded so far.
    */
   private final boolean isNotClosed(int x, int y) {
      for(int index = this.closedList.length - 1; index >= 0; --index) {
         if (this.closedList[index][0] == x && this.closedList[index][1] == y) {
            return false;
         }
      }

      return true;
   }

   /**
    * Passes the coordinates to TileMap.isWalkableCell in the order y, x.
    */
   private static boolean isWalkable(int x, int y) {
      return TileMap.getInstance().isWalkableCell(y, x);
   }

   /**
    * Appends the node at the end of the heap and sifts it up. Its cost comes from its closed
    * parent and its estimate from the fixed target.
    */
   private final void addOpenNode(int x, int y, int parent) {
      this.openList = resizeArray(this.openList, this.openList.length, 1);
      int cost = this.movementCost(x, y, parent);
      int estimate = this.heuristic(x, y);
      this.openList[this.openList.length - 1] = new int[]{x, y, cost, estimate, parent, cost + estimate};
      this.siftUp(this.openList.length - 1);
   }

   /**
    * Swaps the node with its parent at i/2 while the node's total is strictly smaller, stopping at
    * root index 1.
    */
   private final void siftUp(int index) {
      int parent;
      for(int node = index; node > 1; node = parent) {
         parent = node >> 1;
         if (this.openList[node][5] >= this.openList[parent][5]) {
            break;
         }

         int[] swap = this.openList[node];
         this.openList[node] = this.openList[parent];
         this.openList[parent] = swap;
      }
   }

   /**
    * Adds 14 when the parent differs in both x and y and 10 otherwise, so a step from an adjacent
    * parent at cost 20 gives 30.
    */
   private final int movementCost(int x, int y, int parent) {
      int parentX = this.closedList[parent][0];
      int parentY = this.closedList[parent][1];
      int parentCost = this.closedList[parent][2];
      return parentX - x != 0 && parentY - y != 0 ? parentCost + 14 : parentCost + 10;
   }

   /**
    * Manhattan distance scaled by 10 to match the step cost.
    */
   private final int heuristic(int x, int y) {
      return Math.abs(this.targetX - x) * 10 + Math.abs(this.targetY - y) * 10;
   }

   // Inserts (delta > 0) or removes (delta < 0) entries at the given position.
   private static int[][] resizeArray(int[][] source, int position, int delta) {
      int length = source.length;
      int[][] result = new int[length + delta][];
      // For example, inserting one slot at position 0 of a three-entry array copies nothing first
      // and then shifts all three entries up by one, leaving index 0 null. Removing at position p
      // copies the tail from p+1 down to p.
      System.arraycopy(source, 0, result, 0, position);
      if (delta > 0) {
         System.arraycopy(source, position, result, position + delta, length - position);
      } else {
         System.arraycopy(source, position - delta, result, position, length + delta - position);
      }

      return result;
   }
}
