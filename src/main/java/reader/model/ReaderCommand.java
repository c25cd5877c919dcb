/*
 * Names the operations a reader can be asked to perform: entering and leaving protected mode, card
 * handling, display prompts, file loading and firmware update. The constants carry no data.
 */
package reader.model;

public enum ReaderCommand {
    EnterProtectedMode,
    ProcessMessage,
    StopReader,
    WaitForCard,
    GetCardInfo,
    CardStatus,
    DisplayTextInsertCard,
    DisplayTextPleaseWait,
    DeviceInfo,
    PrepareFileLoad,
    LoadFile,
    Echo,
    UpdateFirmware,
    SetComParams,
    InitTransaction,
    LeaveProtectedModeUnencrypted;

    private ReaderCommand() { }
}
