// Stand-in for the graph library's salvo.jesus.graph.visual.layout, which no registry here
// serves; written from GraphApp's calls alone.
package salvo.jesus.graph.visual.layout;

import java.awt.Dimension;

/** Places the vertices of a visual graph within an editor of the given size. */
public interface GraphLayoutManager {
	void layout(Dimension size);
}
