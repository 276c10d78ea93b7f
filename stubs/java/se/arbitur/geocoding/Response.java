// Stand-in for the se.arbitur geocoding library's Response (the library is not served by any
// registry).
package se.arbitur.geocoding;

public class Response {

    private final Result[] results;

    Response(Result[] results) {
        this.results = results;
    }

    public Result[] getResults() {
        return results;
    }
}
