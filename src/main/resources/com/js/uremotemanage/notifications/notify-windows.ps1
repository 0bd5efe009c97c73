# Shows one Windows toast for uRemoteManage. NativeNotifications writes a UTF-8 JSON request on
# standard input: title, body, launch (the program's command), url (the web UI), shortcutIcon and icon.
# The app id is registered under HKCU\Software\Classes\AppUserModelId with its name and icon, which
# lets an unpackaged program raise toasts without a Start menu shortcut, so launch and shortcutIcon
# are not needed. Clicking the toast opens url. Any failure exits 1 with its message.
$ErrorActionPreference = 'Stop'
function Esc($text) { [Security.SecurityElement]::Escape([string]$text) }
try {
    [Console]::InputEncoding = [Text.Encoding]::UTF8
    $request = [Console]::In.ReadToEnd() | ConvertFrom-Json
    $appId = 'com.js.uremotemanage'
    $key = "HKCU:\Software\Classes\AppUserModelId\$appId"
    New-Item -Path $key -Force | Out-Null
    Set-ItemProperty -Path $key -Name DisplayName -Value 'uRemoteManage'
    Set-ItemProperty -Path $key -Name IconUri -Value $request.icon
    [Windows.UI.Notifications.ToastNotificationManager, Windows.UI.Notifications, ContentType = WindowsRuntime] | Out-Null
    [Windows.Data.Xml.Dom.XmlDocument, Windows.Data.Xml.Dom.XmlDocument, ContentType = WindowsRuntime] | Out-Null
    $xml = New-Object Windows.Data.Xml.Dom.XmlDocument
    $xml.LoadXml("<toast activationType=`"protocol`" launch=`"$(Esc $request.url)`"><visual><binding template=`"ToastGeneric`">" +
        "<text>$(Esc $request.title)</text><text>$(Esc $request.body)</text></binding></visual></toast>")
    $toast = New-Object Windows.UI.Notifications.ToastNotification $xml
    [Windows.UI.Notifications.ToastNotificationManager]::CreateToastNotifier($appId).Show($toast)
} catch {
    [Console]::Error.WriteLine($_.Exception.Message)
    exit 1
}
