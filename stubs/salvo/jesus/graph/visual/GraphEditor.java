// Stand-in for the graph library's salvo.jesus.graph.visual, which no registry here serves;
// written from GraphApp's calls alone.
package salvo.jesus.graph.visual;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import salvo.jesus.graph.Edge;
import salvo.jesus.graph.Graph;
import salvo.jesus.graph.Vertex;
import salvo.jesus.graph.VertexImpl;
import salvo.jesus.graph.visual.layout.GraphLayoutManager;

/**
 * Shows a graph and edits it with the mouse: a click on empty space adds a vertex, a drag
 * from one vertex to another adds an edge, a right-click removes a vertex (with its edges)
 * or an edge.
 */
public class GraphEditor extends JPanel {
	private static final int RADIUS = 14;
	private static final double EDGE_REACH = 4;

	private VisualGraph visualGraph;
	private GraphLayoutManager layoutManager;
	// The size the vertices were last laid out for; a new size lays them out again.
	private Dimension laidOutFor;
	private int lastLabel;
	private Vertex dragFrom;
	private Point dragTo;

	public GraphEditor() {
		setBackground(Color.WHITE);
		MouseAdapter mouse = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Vertex v = vertexAt(e.getPoint());
				Graph graph = visualGraph.getGraph();
				if (SwingUtilities.isRightMouseButton(e)) {
					if (v != null) graph.remove(v);
					else {
						Edge edge = edgeAt(e.getPoint());
						if (edge != null) graph.removeEdge(edge);
					}
				} else if (v == null) {
					v = new VertexImpl(String.valueOf(++lastLabel));
					graph.add(v);
					visualGraph.setLocation(v, e.getPoint());
				}
				repaint();
			}

			public void mousePressed(MouseEvent e) {
				dragFrom = SwingUtilities.isLeftMouseButton(e) ? vertexAt(e.getPoint()) : null;
			}

			public void mouseDragged(MouseEvent e) {
				dragTo = e.getPoint();
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				Vertex to = vertexAt(e.getPoint());
				if (dragFrom != null && to != null && to != dragFrom && !joined(dragFrom, to))
					visualGraph.getGraph().addEdge(dragFrom, to);
				dragFrom = null;
				dragTo = null;
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void setGraph(Graph graph) {
		visualGraph = new VisualGraph(graph);
		lastLabel = graph.getVerticesCount();
		laidOutFor = null;
		repaint();
	}

	public VisualGraph getVisualGraph() {
		return visualGraph;
	}

	public void setGraphLayoutManager(GraphLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		laidOutFor = null;
		repaint();
	}

	private Vertex vertexAt(Point p) {
		for (Iterator<Vertex> it = visualGraph.getGraph().getVerticesIterator(); it.hasNext();) {
			Vertex v = it.next();
			if (visualGraph.getLocation(v).distance(p) <= RADIUS) return v;
		}
		return null;
	}

	private Edge edgeAt(Point p) {
		for (Iterator<Vertex> it = visualGraph.getGraph().getVerticesIterator(); it.hasNext();) {
			Vertex v = it.next();
			for (Edge e : visualGraph.getGraph().getEdges(v)) {
				Point a = visualGraph.getLocation(v), b = visualGraph.getLocation(e.getOppositeVertex(v));
				if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, p.x, p.y) <= EDGE_REACH) return e;
			}
		}
		return null;
	}

	private boolean joined(Vertex a, Vertex b) {
		for (Edge e : visualGraph.getGraph().getEdges(a))
			if (e.getOppositeVertex(a) == b) return true;
		return false;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (visualGraph == null) return;
		if (layoutManager != null && !getSize().equals(laidOutFor)) {
			layoutManager.layout(getSize());
			laidOutFor = getSize();
		}
		Graph graph = visualGraph.getGraph();
		g.setColor(Color.BLACK);
		for (Iterator<Vertex> it = graph.getVerticesIterator(); it.hasNext();) {
			Vertex v = it.next();
			Point a = visualGraph.getLocation(v);
			for (Edge e : graph.getEdges(v)) {
				Point b = visualGraph.getLocation(e.getOppositeVertex(v));
				g.drawLine(a.x, a.y, b.x, b.y);
			}
		}
		if (dragFrom != null && dragTo != null) {
			Point a = visualGraph.getLocation(dragFrom);
			g.drawLine(a.x, a.y, dragTo.x, dragTo.y);
		}
		for (Iterator<Vertex> it = graph.getVerticesIterator(); it.hasNext();) {
			Vertex v = it.next();
			Point p = visualGraph.getLocation(v);
			g.setColor(Color.YELLOW);
			g.fillOval(p.x - RADIUS, p.y - RADIUS, 2 * RADIUS, 2 * RADIUS);
			g.setColor(Color.BLACK);
			g.drawOval(p.x - RADIUS, p.y - RADIUS, 2 * RADIUS, 2 * RADIUS);
			int width = g.getFontMetrics().stringWidth(v.getLabel());
			g.drawString(v.getLabel(), p.x - width / 2, p.y + g.getFontMetrics().getAscent() / 2 - 1);
		}
	}
}
