// Stand-in for the app's backend (which can't be had here): routes through the mall. The corridor
// graph from the seed (nodes per floor, edges, lifts linking floors) is searched with Dijkstra;
// mapcodes of places, overlays and parking spots are the route's ends.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Routes {
    /** A parking spot: zone letter A..I, two digits, "-", level 1..3 (the level is the mall floor). */
    static final Pattern PARKING = Pattern.compile("([A-I])(\\d\\d)-([1-3])");

    private static final class Node {
        final String id; final int floor; final double x, y;
        final List<Edge> edges = new ArrayList<>();
        String lift;                                  // mapcode of the lift this node belongs to
        Node(Seed.Node n) { id = n.id; floor = n.floor; x = n.x; y = n.y; }
    }
    private record Edge(Node to, double cost) {}
    /** Where a mapcode is: the node it is reached from and the point the path starts or ends at. */
    private record End(Node node, double x, double y) {}

    private final Map<String, Node> nodes = new HashMap<>();
    private final Map<String, List<End>> ends = new HashMap<>();
    private final String parkingNode;

    Routes(Seed seed) {
        Seed.Graph g = seed.graph;
        for (Seed.Node n : g.nodes) nodes.put(n.id, new Node(n));
        for (List<String> e : g.edges) {
            Node a = node(e.get(0)), b = node(e.get(1));
            double d = Math.hypot(a.x - b.x, a.y - b.y);
            a.edges.add(new Edge(b, d));
            b.edges.add(new Edge(a, d));
        }
        for (Seed.Lift lift : g.lifts) {
            Node prev = null;
            for (String id : lift.nodes) {
                Node n = node(id);
                n.lift = lift.mapcode;
                if (prev != null) {
                    double cost = g.floorChangeCost * Math.abs(n.floor - prev.floor);
                    prev.edges.add(new Edge(n, cost));
                    n.edges.add(new Edge(prev, cost));
                }
                prev = n;
            }
        }
        for (Seed.Floor f : seed.floors) for (Seed.Shape s : f.overlay) addEnd(s);
        for (Seed.Place p : seed.places) addEnd(p);
        parkingNode = g.parkingNode;
    }

    private Node node(String id) {
        Node n = nodes.get(id);
        if (n == null) throw new IllegalStateException("seed graph has no node " + id);
        return n;
    }

    private void addEnd(Seed.Shape s) {
        Node n = node(s.node);
        ends.computeIfAbsent(s.mapcode, k -> new ArrayList<>())
                .add(new End(n, s.x + s.width / 2.0, s.y + s.height / 2.0));
    }

    /** The places a mapcode can mean: a lift has one per floor; a parking spot is its zone's node. */
    private List<End> resolve(String mapcode) {
        if (mapcode == null) return List.of();
        List<End> found = ends.get(mapcode);
        if (found != null) return found;
        Matcher m = PARKING.matcher(mapcode);
        if (m.matches() && !m.group(2).equals("00")) {
            Node n = nodes.get(parkingNode.replace("{level}", m.group(3)).replace("{letter}", m.group(1)));
            if (n != null) return List.of(new End(n, n.x, n.y));
        }
        return List.of();
    }

    /**
     * The shortest route, one segment per floor: {"from","to","floor","path"} where path is a string
     * holding JSON points. A segment that leaves its floor ends at the lift it takes.
     */
    JsonArray route(String from, String to) {
        List<End> sources = resolve(from), targets = resolve(to);
        if (sources.isEmpty()) throw new StubServer.HttpError(400, "Неизвестная точка маршрута: " + from);
        if (targets.isEmpty()) throw new StubServer.HttpError(400, "Неизвестная точка маршрута: " + to);

        // from every source at once, each starting with its walk from its point to its node
        Map<Node, Double> start = new HashMap<>();
        Map<Node, End> startOf = new HashMap<>();
        for (End s : sources) {
            double d = walk(s);
            if (d < start.getOrDefault(s.node, Double.MAX_VALUE)) { start.put(s.node, d); startOf.put(s.node, s); }
        }
        Map<Node, Node> prev = new HashMap<>();
        Map<Node, Double> dist = dijkstra(start, false, prev);
        End target = null;
        double best = Double.MAX_VALUE;
        for (End t : targets) {
            Double d = dist.get(t.node);
            if (d != null && d + walk(t) < best) { best = d + walk(t); target = t; }
        }
        if (target == null) throw new StubServer.HttpError(400, "Маршрут не найден");

        List<Node> path = new ArrayList<>();
        for (Node n = target.node; n != null; n = prev.get(n)) path.add(0, n);
        End source = startOf.get(path.get(0));

        // cut the node path into runs on one floor; a lift only passed through on the way is dropped
        List<List<Node>> runs = new ArrayList<>();
        for (Node n : path) {
            if (runs.isEmpty() || runs.get(runs.size() - 1).get(0).floor != n.floor) runs.add(new ArrayList<>());
            runs.get(runs.size() - 1).add(n);
        }
        for (int i = runs.size() - 2; i > 0; i--)
            if (runs.get(i).size() == 1 && runs.get(i).get(0).lift != null) runs.remove(i);

        JsonArray segments = new JsonArray();
        for (int i = 0; i < runs.size(); i++) {
            List<Node> run = runs.get(i);
            boolean first = i == 0, last = i == runs.size() - 1;
            List<double[]> points = new ArrayList<>();
            if (first) points.add(new double[]{source.x, source.y});
            if (!source.equals(target)) for (Node n : run) points.add(new double[]{n.x, n.y});   // else: already there
            if (last) points.add(new double[]{target.x, target.y});
            JsonObject seg = new JsonObject();
            seg.addProperty("from", first ? from : run.get(0).lift);
            seg.addProperty("to", last ? to : run.get(run.size() - 1).lift);
            seg.addProperty("floor", run.get(0).floor);
            seg.addProperty("path", pathJson(points));
            segments.add(seg);
        }
        return segments;
    }

    /** The lift nearest to a mapcode (a parking spot, usually), walking on that floor only: [{mapcode, floor}] or []. */
    JsonArray nearestLift(String code) {
        Map<Node, Double> start = new HashMap<>();
        for (End e : resolve(code)) start.put(e.node, 0.0);
        Node bestLift = null;
        double best = Double.MAX_VALUE;
        for (Map.Entry<Node, Double> e : dijkstra(start, true, new HashMap<>()).entrySet()) {
            if (e.getKey().lift != null && e.getValue() < best) { best = e.getValue(); bestLift = e.getKey(); }
        }
        JsonArray answer = new JsonArray();
        if (bestLift != null) {
            JsonObject o = new JsonObject();
            o.addProperty("mapcode", bestLift.lift);
            o.addProperty("floor", bestLift.floor);
            answer.add(o);
        }
        return answer;
    }

    private static double walk(End e) { return Math.hypot(e.x - e.node.x, e.y - e.node.y); }

    private record Step(Node node, double dist) {}

    /** Distances from the start nodes (with their start costs); prev receives the shortest-path tree. */
    private static Map<Node, Double> dijkstra(Map<Node, Double> start, boolean sameFloor, Map<Node, Node> prev) {
        Map<Node, Double> dist = new HashMap<>(start);
        PriorityQueue<Step> queue = new PriorityQueue<>(Comparator.comparingDouble(Step::dist));
        start.forEach((n, d) -> queue.add(new Step(n, d)));
        while (!queue.isEmpty()) {
            Step step = queue.poll();
            if (step.dist > dist.get(step.node)) continue;
            for (Edge e : step.node.edges) {
                if (sameFloor && e.to.floor != step.node.floor) continue;
                double d = step.dist + e.cost;
                if (d < dist.getOrDefault(e.to, Double.MAX_VALUE)) {
                    dist.put(e.to, d);
                    prev.put(e.to, step.node);
                    queue.add(new Step(e.to, d));
                }
            }
        }
        return dist;
    }

    /** [{"x":1.0,"y":2.0},...] with repeated points left out. */
    private static String pathJson(List<double[]> points) {
        JsonArray a = new JsonArray();
        double[] last = null;
        for (double[] p : points) {
            if (last != null && last[0] == p[0] && last[1] == p[1]) continue;
            JsonObject o = new JsonObject();
            o.addProperty("x", p[0]);
            o.addProperty("y", p[1]);
            a.add(o);
            last = p;
        }
        return a.toString();
    }
}
