/*
 * Plain holder of two public, initially empty lists of Point and Integer values.
 */
package garnovio;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class branchNeighbourgPtsClass {
		public List<Point> branchNeighbourgPts = new ArrayList<>();
		public List<Integer> NBranchNeighbourgPts = new ArrayList<>();
}
