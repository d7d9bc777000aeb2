/*
 * Builds a fixed six-vertex, eight-edge graph, shows it in an editable graph view, and, when the
 * window is closing, hands the graph to a console thread that simulates agents choosing vertices.
 * The thread numbers the vertices through two maps, reads cost functions, weights, agent count and
 * method from standard input, then repeatedly moves the single agent with the largest gain to its
 * cheapest vertex until no agent gains. The cost at a vertex adds its own crowding to its
 * neighbours' crowding, all computed by findCost through evaluate. Repeated states trigger random
 * restarts, and more than 20 restarts fall back to an exhaustive search.
 */
package examples;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;

import salvo.jesus.graph.Edge;
import salvo.jesus.graph.Graph;
import salvo.jesus.graph.GraphImpl;
import salvo.jesus.graph.Vertex;
import salvo.jesus.graph.VertexImpl;
import salvo.jesus.graph.visual.GraphEditor;
import salvo.jesus.graph.visual.layout.StraightLineLayout;

public class GraphApp extends JFrame{

	Vertex v1;
	Vertex v2;
	Vertex v3;
	Vertex v4;
	Vertex v5;
	Vertex v6;

	Graph graph = new GraphImpl();

	GraphEditor gedit1 = new GraphEditor();

	public GraphApp() throws Exception {
		v1 = new VertexImpl("1");
		v2 = new VertexImpl("2");
		v3 = new VertexImpl("3");
		v4 = new VertexImpl("4");
		v5 = new VertexImpl("5");
		v6 = new VertexImpl("6");

		graph.add(v1);
		graph.add(v2);
		graph.add(v3);
		graph.add(v4);
		graph.add(v5);
		graph.add(v6);

		graph.addEdge(v1, v2);
		graph.addEdge(v1, v3);
		graph.addEdge(v2, v3);
		graph.addEdge(v2, v4);

		graph.addEdge(v3, v5);
		graph.addEdge(v4, v5);
		graph.addEdge(v4, v6);
		graph.addEdge(v5, v6);

		gedit1.setGraph(graph);
		getContentPane().setLayout(new GridLayout(1, 1));
		getContentPane().add(gedit1);
		gedit1.setGraphLayoutManager(new StraightLineLayout(gedit1.getVisualGraph()));

		// Closing the window starts the console simulation on the current graph.
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					Console r = new Console(GraphApp.this, graph);
					r.start(); }});

		// The frame is 80 pixels smaller than the screen on each axis, and its location is screen
		// size minus frame size, so it sits at (80, 80) against the bottom-right corner.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = new Dimension(screenSize.width-80,
											screenSize.height-80);
		this.setSize(frameSize);
		this.setLocation((int)(screenSize.getWidth()-frameSize.getWidth()),
						 (int)(screenSize.getHeight()-frameSize.getHeight()));
	}

	public static void main(String args[]) throws Exception
	{
		GraphApp frame=new GraphApp();
		frame.setTitle("Construct or Modify Graph");
		frame.setVisible(true);
	}

	/**
	 * Runs on its own thread so the prompts and the simulation block only this thread; all state
	 * below is shared by the methods of one run and reset by run() between runs.
	 */
	static class Console extends Thread {
		Graph graph;
		/**
		 * frontmap maps Vertex to index and backmap maps index back, so distributions can be plain
		 * int arrays indexed like weight_array.
		 */
		HashMap frontmap, backmap;
		/**
		 * Agent count per vertex index; this is the state the moves change in place.
		 */
		int numagents[];
		/**
		 * Counts complete distributions tested by the exhaustive search.
		 */
		int numeqcheck;
		double alpha, beta;
		/**
		 * Chosen cost function, 1 to 3; evaluate adds 3 when weights are randomized to pick the
		 * weighted cases.
		 */
		int alpha_fn, beta_fn;
		int totalagents, agents_this_run;
		int randomize_weights;
		/**
		 * Side result of bestMove: the cost at the vertex it chose, read by runOnce to compute
		 * gains.
		 */
		double agentvalue;
		/**
		 * Past states, newest first, used by checkForCycles.
		 */
		ArrayList history;
		/**
		 * Keeps the "Cycle..." message to once per run.
		 */
		boolean printedcycle;
		double weight_array[][];
		// One reader for all prompts, so no answer is lost in a discarded reader's buffer.
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));

		Console(GraphApp app, Graph g) {
			graph=g;

			alpha = 0.0;
			beta = 0.0;

			totalagents = 0;
			agentvalue = 0;

			// Indices follow the graph's vertex iterator order, from 0 to count minus 1.
			frontmap = new HashMap(2 * graph.getVerticesCount());
			backmap = new HashMap(2 * graph.getVerticesCount());

			Iterator it = graph.getVerticesIterator();

			int t = 0;
			while (it.hasNext()) {
			    Vertex vert = (Vertex)it.next();

				frontmap.put(vert, new Integer(t));
				backmap.put(new Integer(t++), vert);
			}

			System.out.println("Found " + t + " vertices");
		}

		public void run()
		{
			while(true)
			{
				// Index 0 is blank so the 1-based menu answer indexes the name directly.
				String fn[] = { "", "Linear", "Square", "Log" };

				alpha_fn = getInt("Edge function is {1:linear, 2:square, 3:log}: ", 1, 3);
				System.out.println("Edge function: " + fn[alpha_fn]);
				beta_fn = getInt("Node function is {1:linear, 2:square, 3:log}: ", 1, 3);
				System.out.println("Node function: " + fn[beta_fn]);

				randomize_weights = getInt("Randomize weights [1:yes, 0:no]: ", 0, 1);

				if(randomize_weights == 1) {
					// weight_array[i][j] holds the weight between vertex i and
					// vertex j; the matrix is symmetric.  Entries for
					// unconnected vertices are zero.

					weight_array = new double[graph.getVerticesCount()][graph.getVerticesCount()];
					Random rand = new Random();
					
					for(int i = 0; i < weight_array.length; i++) {
						for(int j = 0; j <= i; j++) {
							if(isConnected(i, j)) {
								// If they're connected, pick r in [1, 5) and use
								// either r or 1/r as the weight.
								
								double r = (rand.nextDouble() * 4) + 1;

								boolean pos = rand.nextBoolean();
								if(pos)
									weight_array[i][j] = r;
								else weight_array[i][j] = 1/r;
									
							} else weight_array[i][j] = 0;

							weight_array[j][i] = weight_array[i][j];
						}
					}
					
					printWeights();
				} else {
					// These two values are read only by evaluate's unweighted cases 1 to 3.
					alpha = getdouble("Enter alpha (edge weight): ");
					System.out.println("Alpha: " + alpha);
					beta = getdouble("Enter beta (node weight): ");
					System.out.println("Beta: " + beta);
				}

				totalagents = getInt("Enter number of agents: ");
				System.out.println("Agents: " + totalagents);

				String meth[] = { "", "Iterative", "Uniform", "Random" };
				int whichmethod = getInt("Choose method {1-Iterative; 2-Uniform; 3-Random}: ", 1, 3);
				System.out.println("Method: " + meth[whichmethod]);

				int anotherRandom = 0;
				while(true) {
					// A fresh zeroed array each run, so no earlier distribution carries over.
					numagents = new int[graph.getVerticesCount()];

					for(int tt = 0; tt < numagents.length; tt++) {
						numagents[tt] = 0;
					}

					printedcycle = false;

					switch(whichmethod) {
						case 1: // we're going to do this ITERATIVELY, adding one agent at a time -- so
								//		we call runIterative.
								runIterative();
								break;

						case 2:	// we're going to do NON-iteratively, by spreading all agents
								//		evenly over the nodes and improving from there.
								agents_this_run = totalagents;
								runOnce(1, 0);
								break;

						case 3: agents_this_run = totalagents;
								runOnce(2, 0);
								break;
					}

					System.out.println("");

					// Only the random method offers a repeat; for the others anotherRandom stays 0
					// and the loop ends after one run.
					if(whichmethod == 3) {
						anotherRandom = getInt("Type 1 for another random run: ");
					}

					if(anotherRandom != 1) break;
				}

				if(getInt("Type 1 to continue, or any other number to quit: ") != 1) { System.exit(0); break; }
			}
		}

		public void runIterative() {
			// Each new agent joins the vertex where it would pay least, and the lowest index wins
			// ties because bestMove starts at 0 and replaces only on a strictly smaller cost. The
			// crowd then settles before the next agent arrives.
			agents_this_run = 0;

			while (agents_this_run < totalagents) {
				int temp_move = bestMove(numagents, 0);

				numagents[temp_move]++;
				System.out.println("("+agents_this_run+") Agent added to vertex " + temp_move);
				agents_this_run++;

				// Method 0 keeps the current distribution, and count 0 gives each added agent a
				// fresh budget of restarts.
				runOnce(0, 0);
			}
		}

		/**
		 * Method 0 keeps numagents, 1 spreads agents evenly and 2 scatters them at random; count
		 * is how many cycle restarts led here. Each loop pass applies the one move with the
		 * largest gain.
		 */
		public void runOnce(int method, int count) {
			if(count > 20) {
				System.out.println("Failed to avoid cycles on 20 repeated restarts.");
				System.out.println("Exhaustively trying all combinations...");

				int a[] = new int[graph.getVerticesCount()];
				for(int i = 0; i < a.length; i++) a[i] = 0;

				numeqcheck = 0;

				// On success, a holds the distribution found; on failure numagents is left as it
				// was.
				if(!placeAgent(a, agents_this_run, 0)) {
					System.out.println("No equilibrium exists. (Checked " + numeqcheck + " distributions.)");
					if(randomize_weights == 1) printWeights();
				}
				else { System.out.println("Found an equilibrium!"); printDistribution(a); numagents = a; }

				// Pause so the user can read the result
				getInt("Type any integer to continue. ");

				return;
			}

				// NON-ITERATIVE (distribute all at once):

					if(method == 1) {
						// Linear distribution:

						int agentsleft = agents_this_run;

						for(int t = 0; t < numagents.length; t++) {
							// With 10 agents on 6 vertices each vertex gets 10/6 = 1, leaving 4,
							// which all go to the last vertex, giving 1,1,1,1,1,5.
							numagents[t] = Math.min(agents_this_run/numagents.length, agentsleft);
							agentsleft -= numagents[t];
						}

						if(agentsleft > 0)
							numagents[numagents.length-1] += agentsleft;
					} else if(method == 2) {

						Random rand = new Random();

						for(int t = 0; t < graph.getVerticesCount(); t++) {
							numagents[t] = 0;
						}

						// Random distribution:
						for(int t = 0; t < agents_this_run; t++) {
							numagents[rand.nextInt(graph.getVerticesCount())]++;
						}

						System.out.println("Initial distribution:");
						printDistribution(numagents);
					}

				// History starts empty on each call, including each restart.
				history = new ArrayList(20);

				// This loop will repeat until no improvement is found.
				// As soon as the case of no improvement is found, it is
				// impossible to improve anything, and the Nash equilibrium
				// has been found.
				boolean changed = false;
				do {
					changed = false;

					if(checkForCycles()) {
						System.out.println("Cycle detected: randomizing.");
						runOnce(2, count + 1);
						return;
					}

					// Starting the best gain at 0 means only strictly positive gains count as
					// moves, which is what ends the loop.
					int bestmove = -1, bestmovedestination = 0;
					double bestmovevalue = 0;

					for(int t = 0; t < numagents.length; t++) {
						if(numagents[t] == 0) continue;

						int arrayclone[] = numagents.clone();
						arrayclone[t]--;

						findValues(arrayclone);

						// Let arrayclone continue to be based from the
						// original state until after bestMove, which
						// doesn't modify the one it takes as a parameter.
						
						int destination = bestMove(arrayclone, t);
						// Gain is the agent's current cost minus its best cost elsewhere; if the
						// best vertex is t itself the two are equal and the gain is 0. For
						// example, a cost of 7.5 at t against 4.0 elsewhere gives a gain of 3.5.
						double gain = findCost(numagents, t) - agentvalue;

						if(gain > bestmovevalue) {
							bestmovevalue = gain;
							bestmove = t;
							bestmovedestination = destination;
						}
					}

					if(bestmove != -1) {
						changed = true;

						numagents[bestmove]--;
						numagents[bestmovedestination]++;

						System.out.println("Move from " + bestmove + " to " + bestmovedestination +
										   " (gain " + roundDouble(bestmovevalue,2) +
										   "), var " + roundDouble(variance(numagents),2) +
										   " normvar " + roundDouble(normvariance(numagents),2) +
										   " surp " + roundDouble(socialSurplus(numagents),2));

						// A copy is stored because numagents keeps changing in place.
						history.add(0, numagents.clone());
					}
				} while(changed);

				System.out.println("Found an equilibrium!");
				printDistribution(numagents);
		}

		/**
		 * Tries every way to spread numleft agents over vertices depth onward, putting numleft
		 * down to 0 agents at each level and undoing on backtrack. Once no agents are left, the
		 * vertices after depth are still zero and the full array is tested. It returns true at the
		 * first equilibrium and leaves it in a.
		 */
		private boolean placeAgent(int a[], int numleft, int depth) {
			if(numleft > 0 && depth < a.length) {
				for(int i = numleft; i >= 0; i--) {
					if(depth == 0)
						System.out.println(roundDouble(100*((double)(numleft-i)/agents_this_run),1) + "% done...");

					a[depth] += i;

					if(placeAgent(a, numleft-i, depth+1)) return true;

					a[depth] -= i;
				}

				return false;
			} else if(numleft > 0 && depth >= a.length) {
				return false;
			} else {
				numeqcheck++;
				return isEquilibrium(a);
			}
		}

		/**
		 * For each occupied vertex, one agent is lifted off and the array restored afterwards; if
		 * bestMove sends it elsewhere, that vertex is strictly cheaper, so the state is no
		 * equilibrium. Ties keep the agent in place.
		 */
		private boolean isEquilibrium(int a[]) {
			for(int t = 0; t < a.length; t++) {
				if(a[t] == 0) continue;

				a[t]--;

				int destination = bestMove(a, t);

				a[t]++;

				if(destination != t) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Computes x times ln x.
		 */
		private double varfunction(double in) {
			return in * Math.log(in);
		}

		/**
		 * Sums that function of the cost over occupied vertices, one term per vertex.
		 */
		private double variance(int dist[]) {
			double val = 0;

			for(int i = 0; i < dist.length; i++)
				if(dist[i] != 0) {
					double cost = findCost(dist, i);

					val += varfunction(cost);
				}

			return val;
		}


		/**
		 * Like variance, but each term is weighted by the number of agents paying that cost.
		 */
		private double normvariance(int dist[]) {
			double val = 0;

			for(int i = 0; i < dist.length; i++)
				if(dist[i] != 0) {
					double cost = findCost(dist, i);

					val += dist[i] * varfunction(cost);
				}

			return val;
		}

		/**
		 * Total cost paid by all agents: count times cost, summed over occupied vertices.
		 */
		private double socialSurplus(int dist[]) {
			double val = 0;

			for(int i = 0; i < dist.length; i++)
				if(dist[i] != 0) {
					double cost = findCost(dist, i);

					val += dist[i] * cost;
				}

			return val;
		}

		/**
		 * For each vertex it prints the agents, their cost, and the cheapest cost an agent from
		 * another occupied vertex would pay after moving there. If no other vertex is occupied,
		 * that value stays Double.MAX_VALUE with source 0.
		 */
		private void printDistribution(int [] a) {
			double utils[] = new double[a.length];

			for(int i = 0; i < a.length; i++) {
				if(a[i] == 0)
					utils[i] = 0;
				else utils[i] = findCost(a, i);
			}

			// For each vertex, the lowest cost an agent would see after
			// moving there from another occupied vertex, and where from.

			double utils_change[] = new double[a.length];
			int dev_from[] = new int[a.length];

			for(int i = 0; i < utils_change.length; i++)
				utils_change[i] = Double.MAX_VALUE;

			// The move is applied to a and undone right after, so a is unchanged on return.
			for(int i = 0; i < a.length; i++)
				for(int j = 0; j < a.length; j++)
					if(i != j && a[j] != 0) {
						a[i]++;
						a[j]--;
						double cost = findCost(a, i);

						if(cost < utils_change[i]) { utils_change[i] = cost; dev_from[i] = j; }

						a[i]--;
						a[j]++;
					}

			for(int t = 0; t < a.length; t++) {
				System.out.println("  Vertex " + t + ": " + a[t] + " agents\t\t" +
								   "(cost: " + roundDouble(utils[t],2) +
							  	   "\tdeviation from " + dev_from[t] + ": " +
							  	   roundDouble(utils_change[t],2) + ")");
			}
		}

		/**
		 * The diagonal prints as a weight, since isConnected treats a vertex as connected to
		 * itself.
		 */
		private void printWeights() {
			System.out.println("Weights:");

			for(int i = 0; i < weight_array.length; i++) System.out.print("\tV-" + i);
			System.out.println("");

			for(int i = 0; i < weight_array.length; i++) {
				System.out.print("V-" + i + "\t");

				for(int j = 0; j < weight_array.length; j++) {
					if(isConnected(i, j))
						System.out.print(roundDouble(weight_array[i][j], 2) + "\t");
					else
						System.out.print("---\t");
				}
				System.out.println("");
			}
		}

		/**
		 * The newest entry is skipped because it is the current state itself; two older copies of
		 * the current state mean the moves are looping.
		 */
		private boolean checkForCycles() {
			int count = 0;
			
			Iterator it = history.iterator();

			if(it.hasNext()) it.next();

			while(it.hasNext()) {
				int check[] = (int [])it.next();

				boolean cyclefound = true;

				for(int t = 0; t < numagents.length; t++) {
					if(check[t] != numagents[t]) { cyclefound = false; break; }
				}

				if(cyclefound) { count++; if(!printedcycle) { System.out.println("Cycle..."); printedcycle = true; } }

				if(count == 2) return true;
			}

			return false;
		}

		/**
		 * Returns the index with the smallest join cost from findValues, keeping current_move
		 * unless another is strictly cheaper, and stores that cost in agentvalue.
		 */
		private int bestMove(int a[], int current_move) {

			double values[] = findValues(a);

			int minvert = current_move;
			double minval = values[current_move];

			for(int t = 0; t < a.length; t++)
				if(values[t] < minval) {
					minvert = t;
					minval = values[t];
				}

			agentvalue = minval;
			return minvert;
		}

		/**
		 * Each entry is the cost one extra agent would pay at that vertex; a is raised and lowered
		 * back for each vertex, so it is unchanged on return.
		 */
		private double[] findValues(int a[]) {
			double values[] = new double[a.length];

			for(int t = 0; t < a.length; t++) {
				a[t]++;
				values[t] = findCost(a, t);
				a[t]--;
			}

			return values;
		}

		/**
		 * Cost at node for the counts in a: the node term on its own count plus one edge term per
		 * incident edge on the neighbour's count. Callers add the agent in question to a first.
		 */
		private double findCost(int a[], int node) {
			double v = evaluate(node, node, a[node]);

			Vertex vert = (Vertex)backmap.get(new Integer(node));
			List edgelist = graph.getEdges(vert);

			Iterator it = edgelist.iterator();
			while (it.hasNext()) {
				Edge e = (Edge)it.next();
				
				int vertint2 = ((Integer)frontmap.get(e.getOppositeVertex(vert))).intValue();

				v += evaluate(vertint2, node, a[vertint2]);
			}

			return v;
		}

		/**
		 * Scans the edges of node's vertex for one whose far end has index node2.
		 */
		private boolean isConnected(int node, int node2) {
			if(node == node2) return true;
			
			Vertex vert = (Vertex)backmap.get(new Integer(node));

			List edgelist = graph.getEdges(vert);

			Iterator it = edgelist.iterator();
			while (it.hasNext()) {
				Edge e = (Edge)it.next();

				if(((Integer)frontmap.get(e.getOppositeVertex(vert))).intValue() == node2) return true;
			}

			return false;
		}

		/**
		 * For example, with the linear edge function, no random weights and alpha 2, a neighbour
		 * holding 3 agents adds 2 * 3 = 6; with log it adds 2 * ln 4. The weighted cases read
		 * weight_array, which exists only when weights were randomized.
		 */
		private double evaluate(int node2, int node1, int a2) {
			if(node2 != node1) { // evaluate edge

				switch(alpha_fn + (3 * randomize_weights)) {
					case 1: return alpha * a2;
					case 2: return alpha * a2 * a2;
					case 3: return alpha * Math.log(1 + (double)a2);
					case 4: return weight_array[node2][node1] * a2;
					case 5: return weight_array[node2][node1] * a2 * a2;
					case 6: return weight_array[node2][node1] * Math.log(1 + (double)a2);

					default: System.out.println("ERROR!!!!!!!!!!!!!!!!!!!!!! Invalid alpha_fn"); break;
				}

			} else {
				switch(beta_fn + (3 * randomize_weights)) {
					case 1: return beta * a2;
					case 2: return beta * a2 * a2;
					case 3: return beta * Math.log(1 + (double)a2);
					case 4: return weight_array[node2][node2] * a2;
					case 5: return weight_array[node2][node2] * a2 * a2;
					case 6: return weight_array[node2][node2] * Math.log(1 + (double)a2);

					default: System.out.println("ERROR!!!!!!!!!!!!!!!!!!!!!! Invalid beta_fn"); break;
				}
			}

			return 0;
		}

		/**
		 * Prints the prompt once, then keeps reading lines until one parses as an int.
		 */
		private int getInt(String msg)
		{
			int outval = -1;

			System.out.print(msg);

			boolean worked;
			do
			{
				worked = true;

				try {
					String line = in.readLine();
					// The input has ended: quit, as the quit answer does.
					if(line == null) System.exit(0);
					outval = Integer.parseInt(line);
				} catch (Exception e) {
					System.out.println("Bad input... please reenter.");
					worked = false;
				}


			} while (!worked);

			return outval;
		}

		/**
		 * Repeats the prompt until the value lies in min..max inclusive.
		 */
		private int getInt(String msg, int min, int max) {
			int value = getInt(msg);

			while(value < min || value > max) {
				System.out.println("You must enter a value between " + min + " and " + max + "; please reenter.");
				value = getInt(msg);
			}

			return value;
		}

		/**
		 * Same loop as getInt but parses a double.
		 */
		private double getdouble(String msg)
		{
			double outval = -1;

			System.out.print(msg);

			boolean worked;
			do
			{
				worked = true;

				try {
					String line = in.readLine();
					// The input has ended: quit, as the quit answer does.
					if(line == null) System.exit(0);
					outval = Double.parseDouble(line);
				} catch (Exception e) {
					System.out.println("Bad input... please reenter.");
					worked = false;
				}


			} while (!worked);

			return outval;
		}

		/**
		 * For example, 3.14159 with 2 digits becomes round(314.159) = 314, then 314 / 100 = 3.14.
		 */
		private double roundDouble(double in, int digits) {
			return Math.round(in * Math.pow(10,digits)) / Math.pow(10,digits);
		}
	}
}
