/*
 * Wraps five command types in one sealed family, so held commands can be stored together and
 * matched exhaustively by kind.
 */
package ch.forwardslash.android.data

/** Held command families, one wrapper per command kind. */
sealed interface SavedListHeldCommand {
    /**
     * Each wrapper holds exactly one command and adds no other state.
     */
    data class Order(val command: SavedListOrderCommand) : SavedListHeldCommand
    data class Members(val command: SavedListMemberCommand) : SavedListHeldCommand
    data class Outgoing(val command: SavedListOutgoingCommand) : SavedListHeldCommand
    data class Definition(val command: SavedViewWriteCommand) : SavedListHeldCommand
    data class Reports(val command: ReportWriteCommand) : SavedListHeldCommand
}
