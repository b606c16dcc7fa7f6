/*
 * Example of the library as a patrol screen uses it: sends one parking check to the server, reads
 * it back and prints what PatrolFlow makes of it. Arguments: server address, patrol token, plate
 * and check status (such as valid or not_found).
 */
import no.velneria.patrol.Api;
import no.velneria.patrol.PatrolFlow;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PatrolExample {
    public static void main(String[] args) {
        Api api = new Api();
        String path = "/api/admin/parking/checks";
        try {
            api.setBase(args[0]);
            api.setPatrolToken(args[1]);
            long now = System.currentTimeMillis();
            JSONObject check = new JSONObject().put("plate", args[2]).put("status", args[3])
                    .put("started_at", now - 125000).put("expires_at", now + 600000);
            System.out.println("sent: " + api.post(path, check));
            JSONArray items = api.get(path).getJSONArray("items");
            System.out.println("read: " + items);
            JSONObject read = items.getJSONObject(items.length() - 1);
            long expires = read.getLong("expires_at");
            PatrolFlow.Status status = PatrolFlow.result(read.getString("status"), expires, now);
            boolean canDocument = PatrolFlow.canDocument(status, expires, now);
            System.out.println("status: " + status + ", can document: " + canDocument);
            System.out.println("timer: " + PatrolFlow.elapsed(read.getLong("started_at"), now));
            System.out.println("next step: " + PatrolFlow.nextStep("draft", 2, 2, 1, status == PatrolFlow.Status.REVIEW, canDocument));
            System.out.println("same observation: " + PatrolFlow.sameObservation(args[2], "check", read.getString("plate"), "check", read.optString("idempotency_key", null)));
        } catch (Api.HttpError e) {
            System.out.println("refused (" + e.status + "): " + e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
