/*
 * Bundles what OcraEngine's checks produce. The status is read through getStatus, while context,
 * values and offset are package fields read directly. None of them can be reassigned after
 * construction.
 */
package unnamed;

/**
 * Outcome of OcraEngine's checks: status, the loaded context and the processed input values.
 */
final class PreparedRequest {
    private final int status;
    final TicketContext context;
    final String[] values;
    final int offset;

    PreparedRequest(int status, TicketContext context, String[] values, int offset) {
        this.status = status;
        this.context = context;
        this.values = values;
        this.offset = offset;
    }

    int getStatus() {
        return status;
    }
}
