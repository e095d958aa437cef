/*
 * Wraps a transaction array; with no ignoreUnknown, extra keys fail under Jackson's default
 * settings.
 */
package valvadex.dbx.counter.task.cubrid;

class GetTransactionInfoR_transactioninfo {
    public GetTransactionInfoR_transaction[] transaction;
}
