/*
 * Builds the app's Compose icons as ImageVector values from SVG-style path strings, one lazily
 * initialised property per icon on a singleton object. Every property hands a name and its path
 * data to make, which parses the string with PathParser and wraps the nodes in a single-path
 * vector with a 24 by 24 viewport. Reading a property runs make once and caches the result, so
 * later reads get the same instance; Kotlin's default lazy is synchronized, so concurrent first
 * reads still build one vector. Properties share no mutable state and need no particular order of
 * access. Outline icons are stroked only, while those passed solid = true are filled as well as
 * stroked.
 */
package chat.inorivoice.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Vector icons, all 24x24 outline style, stroke 1.8, round caps/joins.
 */
object InoriIcons {
    // Each path string is parsed once per icon, on first access.
    val add by lazy { make("Inori.Add", "M5 12H19M12 5V19") }
    /**
     * A single SVG arc whose start and end points are equal draws nothing, so the circle is two
     * half-arcs of radius 9: from (21,12) to (3,12) and back, centred on (12,12). With the 1.8
     * stroke, the ring's outer edge reaches radius 9.9, spanning 2.1 to 21.9, which stays inside
     * the 24-unit viewport.
     */
    val AddCircleOutline by lazy { make("Inori.AddCircleOutline", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M8 12H16M12 8V16") }
    val arrowBack by lazy { make("Inori.ArrowBack", "M14 5L7 12L14 19") }
    /**
     * Mirror image of arrowBack about x = 12: each x maps to 24 - x, so 14 becomes 10 and 7
     * becomes 17.
     */
    val chevronRight by lazy { make("Inori.ChevronRight", "M10 5L17 12L10 19") }
    val expandMore by lazy { make("Inori.ExpandMore", "M6 9L12 15L18 9") }

    /**
     * The second M starts a new subpath, so both diagonals live in one path and share one stroke.
     */
    val close by lazy { make("Inori.Close", "M6 6L18 18M18 6L6 18") }
    val check by lazy { make("Inori.Check", "M4 12L9 17L20 6") }

    /**
     * The two radius-3 arcs joined by vertical lines and closed with Z make a capsule 6 units
     * wide, from x 9 to 15 and y 2 to 14 including the arc bulges; the later M commands add the
     * stand and base as open strokes.
     */
    val mic by lazy { make("Inori.Mic", "M9 5A3 3 0 0 1 15 5V11A3 3 0 0 1 9 11ZM5 10V11A7 7 0 0 0 19 11V10M12 18V21M8 21H16") }
    /**
     * Each Q uses the corner point as its control point, which turns a square corner into a
     * rounded one; here (3,20) rounds the step from (5,20) to (3,18).
     */
    val headphones by lazy { make("Inori.Headphones", "M3 14V11A9 9 0 0 1 21 11V14M3 13H7V20H5Q3 20 3 18ZM21 13H17V20H19Q21 20 21 18Z") }
    /**
     * The outer wave's control point x = 25 lies outside the viewport, but a quadratic's midpoint
     * is 0.25·19 + 0.5·25 + 0.25·19 = 22, and adding the 0.9 half-stroke gives 22.9, so the
     * drawing still fits within 24.
     */
    val volumeUp by lazy { make("Inori.VolumeUp", "M3 9H7L12 5V19L7 15H3ZM16 8Q20 12 16 16M19 5Q25 12 19 19") }
    /**
     * Every corner of the body is a Q through the corner point with 2-unit legs, for example
     * (14,6) to (16,8) via (16,6), giving a rounded rectangle; the trailing subpath is left open
     * so only three sides of the lens are stroked.
     */
    val Videocam by lazy { make("Inori.Videocam", "M4 6H14Q16 6 16 8V16Q16 18 14 18H4Q2 18 2 16V8Q2 6 4 6ZM16 10L22 7V17L16 14") }
    val ScreenShare by lazy { make("Inori.ScreenShare", "M4 3H20Q22 3 22 5V15Q22 17 20 17H4Q2 17 2 15V5Q2 3 4 3ZM12 17V21M8 21H16M8 10L12 6L16 10M12 6V13") }
    val chatBubbleOutline by lazy { make("Inori.ChatBubbleOutline", "M7 4H17Q21 4 21 8V15Q21 19 17 19H9L4 22V18Q2 17 2 14V8Q2 4 7 4ZM7 10H16M7 14H13") }
    val forum by lazy { make("Inori.Forum", "M6 3H16Q19 3 19 6V12Q19 15 16 15H8L3 18V6Q3 3 6 3ZM8 19H16L21 22V9") }
    val Person by lazy { make("Inori.Person", "M16 7A4 4 0 1 1 8 7A4 4 0 1 1 16 7M4 21V19Q4 14 12 14Q20 14 20 19V21") }
    val accountCircle by lazy { make("Inori.AccountCircle", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M15 9A3 3 0 1 1 9 9A3 3 0 1 1 15 9M6 18Q12 12 18 18") }
    val group by lazy { make("Inori.Group", "M12 7A4 4 0 1 1 4 7A4 4 0 1 1 12 7M2 21V19Q2 14 8 14Q14 14 14 19V21M17 4A4 4 0 0 1 17 12M18 15Q22 16 22 20V21") }
    val PersonAdd by lazy { make("Inori.PersonAdd", "M12 7A4 4 0 1 1 4 7A4 4 0 1 1 12 7M2 21V19Q2 14 8 14Q14 14 14 19V21M19 6V14M15 10H23") }
    val GroupAdd by lazy { make("Inori.GroupAdd", "M10 7A3 3 0 1 1 4 7A3 3 0 1 1 10 7M2 20V18Q2 14 7 14Q12 14 12 18V20M14 4A3 3 0 0 1 14 10M18 13V21M14 17H22") }
    val settings by lazy { make("Inori.Settings", "M10 3H14L15 6L18 7L21 6L23 10L20 12L20 15L21 18L18 21L15 19L12 20L10 22L6 20L6 17L4 15L1 14V10L4 9L6 7L7 4ZM16 12A4 4 0 1 1 8 12A4 4 0 1 1 16 12") }
    val search by lazy { make("Inori.Search", "M17 10A7 7 0 1 1 3 10A7 7 0 1 1 17 10M15 15L21 21") }
    val explore by lazy { make("Inori.Explore", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M16 8L14 14L8 16L10 10Z") }
    val notificationsNone by lazy { make("Inori.NotificationsNone", "M5 17V9Q5 3 12 3Q19 3 19 9V17L21 19H3ZM10 22H14") }
    val MusicNote by lazy { make("Inori.MusicNote", "M9 17V5L20 3V15M9 8L20 6M9 17C9 21 2 22 2 18C2 15 9 14 9 17M20 15C20 19 13 20 13 16C13 13 20 12 20 15") }
    /**
     * Five independent vertical strokes of lengths 4, 12, 18, 10 and 4 units, each started by its
     * own M so no connecting lines appear.
     */
    val graphicEq by lazy { make("Inori.GraphicEq", "M4 10V14M8 6V18M12 3V21M16 7V17M20 10V14") }
    val call by lazy { make("Inori.Call", "M6 3L10 7L8 10Q10 14 14 16L17 14L21 18Q20 22 17 21Q6 18 3 7Q2 4 6 3Z") }
    val callEnd by lazy { make("Inori.CallEnd", "M3 10Q12 3 21 10V15H16V11Q12 9 8 11V15H3Z") }

    /**
     * Four open corner brackets, each two 6-unit legs meeting at a viewport corner inset by 3.
     */
    val fullscreen by lazy { make("Inori.Fullscreen", "M3 9V3H9M15 3H21V9M21 15V21H15M9 21H3V15") }
    val fullscreenExit by lazy { make("Inori.FullscreenExit", "M3 8H8V3M16 3V8H21M21 16H16V21M8 21V16H3") }
    /**
     * Each subpath is only 1 unit long, and round caps add 0.9 at each end, so every dot renders
     * as a 2.8 by 1.8 pill rather than disappearing.
     */
    val MoreHoriz by lazy { make("Inori.MoreHoriz", "M4 12H5M11 12H12M18 12H19") }

    /**
     * The curve through control (0,17) reaches x = 0.25·3 + 0.5·0 + 0.25·4 = 1.75 at its midpoint,
     * so after subtracting the 0.9 half-stroke its leftmost ink sits at about 0.85, just inside
     * the viewport.
     */
    val AttachFile by lazy { make("Inori.AttachFile", "M8 13L15 6Q18 3 20 6Q22 8 19 11L10 20Q6 24 3 20Q0 17 4 13L13 4M6 15L14 7") }
    val contentCopy by lazy { make("Inori.ContentCopy", "M8 8H21V21H8ZM4 16H3V3H16V4") }
    val delete by lazy { make("Inori.Delete", "M3 6H21M9 6V3H15V6M5 6L6 21H18L19 6M10 10V17M14 10V17") }
    val edit by lazy { make("Inori.Edit", "M4 16L16 4Q17 3 18 4L20 6Q21 7 20 8L8 20L3 21ZM14 6L18 10") }
    val reply by lazy { make("Inori.Reply", "M9 5L3 11L9 17M3 11H13Q21 11 21 20") }
    val Send by lazy { make("Inori.Send", "M3 3L22 12L3 21L6 12ZM6 12H22") }
    val pushPin by lazy { make("Inori.PushPin", "M8 3H16L15 8L19 12V14H5V12L9 8ZM12 14V22") }
    val tag by lazy { make("Inori.Tag", "M9 3L7 21M17 3L15 21M4 8H21M3 16H20") }
    val lock by lazy { make("Inori.Lock", "M7 10V7A5 5 0 0 1 17 7V10M5 10H19V21H5ZM12 14V17") }
    val Login by lazy { make("Inori.Login", "M14 3H21V21H14M3 12H16M11 7L16 12L11 17") }
    val Logout by lazy { make("Inori.Logout", "M10 3H3V21H10M8 12H21M16 7L21 12L16 17") }

    /**
     * The two arcs use small-arc flags with sweep 0, so each draws less than half a circle; the
     * short M/V/H runs that follow add the arrowheads at the arc ends.
     */
    val Refresh by lazy { make("Inori.Refresh", "M20 8A9 9 0 0 0 4 7M4 3V7H8M4 16A9 9 0 0 0 20 17M20 21V17H16") }
    val cloud by lazy { make("Inori.Cloud", "M7 18H18A4 4 0 0 0 18 10A7 7 0 0 0 5 8A5 5 0 0 0 7 18Z") }
    val language by lazy { make("Inori.Language", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M3 12H21M12 3Q4 12 12 21Q20 12 12 3Z") }
    val translate by lazy { make("Inori.Translate", "M2 5H14M8 2V5M4 8Q6 13 12 16M12 5Q11 13 3 17M13 21L18 10L23 21M15 17H21") }

    val storage by lazy { make("Inori.Storage", "M4 3H20V9H4ZM4 15H20V21H4ZM7 6H8M7 18H8") }
    val systemUpdate by lazy { make("Inori.SystemUpdate", "M8 2H16Q18 2 18 4V20Q18 22 16 22H8Q6 22 6 20V4Q6 2 8 2ZM12 6V15M9 12L12 15L15 12M11 19H13") }
    /**
     * Segments 0.1 units long such as M7 9H7.1 exist only to place a round-capped dot about 1.8
     * units across at each point.
     */
    val palette by lazy { make("Inori.Palette", "M12 3C5 3 2 8 3 14C4 21 14 23 15 19Q15 17 13 16Q12 14 15 14H19C24 14 22 3 12 3ZM7 9H7.1M11 6H11.1M16 7H16.1M7 14H7.1") }
    val Panorama by lazy { make("Inori.Panorama", "M3 4H21V20H3ZM3 16L8 10L14 17L18 13L21 16M16 8H16.1") }
    val PhotoLibrary by lazy { make("Inori.PhotoLibrary", "M6 3H22V18H6ZM2 7V22H18M6 14L11 8L16 14L19 11L22 14") }
    val AddPhotoAlternate by lazy { make("Inori.AddPhotoAlternate", "M12 4H3V20H21V12M3 16L8 10L14 17L18 13L21 16M18 2V10M14 6H22") }

    val emojiEmotions by lazy { make("Inori.EmojiEmotions", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M8 9H8.1M16 9H16.1M7 14Q12 20 17 14") }
    val Policy by lazy { make("Inori.Policy", "M12 2L21 6V12Q21 18 12 22Q3 18 3 12V6ZM8 12L11 15L17 9") }
    val AdminPanelSettings by lazy { make("Inori.AdminPanelSettings", "M10 2L19 6V10M10 22Q2 18 2 12V6ZM15 13A3 3 0 1 1 21 13A3 3 0 1 1 15 13M13 22V21Q13 17 18 17Q23 17 23 21V22") }
    val BugReport by lazy { make("Inori.BugReport", "M8 8V6Q8 2 12 2Q16 2 16 6V8M7 8H17V15Q17 21 12 21Q7 21 7 15ZM3 7L7 10M17 10L21 7M2 14H7M17 14H22M3 21L7 18M17 18L21 21M12 8V21") }
    val Activity by lazy { make("Inori.Activity", "M2 12H6L9 4L14 20L17 12H22") }
    val AlertCircle by lazy { make("Inori.AlertCircle", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M12 7V12M12 16H12.1") }
    val AlertTriangle by lazy { make("Inori.AlertTriangle", "M10 4Q12 1 14 4L22 18Q23 21 20 21H4Q1 21 2 18ZM12 8V13M12 17H12.1") }
    val ArrowDown by lazy { make("Inori.ArrowDown", "M12 3V21M5 14L12 21L19 14") }
    val ArrowDownLeft by lazy { make("Inori.ArrowDownLeft", "M19 5L5 19M5 9V19H15") }
    val ArrowRight by lazy { make("Inori.ArrowRight", "M3 12H21M14 5L21 12L14 19") }
    val ArrowUpCircle by lazy { make("Inori.ArrowUpCircle", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M12 17V7M7 12L12 7L17 12") }
    val BadgeCheck by lazy { make("Inori.BadgeCheck", "M12 2L15 4L19 4L20 8L22 12L20 15L19 19L15 20L12 22L8 20L4 19L4 15L2 12L4 8L4 4L8 4ZM8 12L11 15L17 9") }
    val Blocks by lazy { make("Inori.Blocks", "M3 13H11V21H3ZM13 13H21V21H13ZM8 3H16V11H8Z") }
    val bot by lazy { make("Inori.Bot", "M5 7H19Q21 7 21 9V19H3V9Q3 7 5 7ZM12 7V3M10 3H14M7 12V13M17 12V13M9 16H15") }
    val Calendar by lazy { make("Inori.Calendar", "M5 4H19Q21 4 21 6V20H3V6Q3 4 5 4ZM3 9H21M7 2V6M17 2V6M7 13H10M14 13H17M7 17H10") }
    val CheckCircle by lazy { make("Inori.CheckCircle", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M7 12L11 16L18 8") }
    val ClipboardList by lazy { make("Inori.ClipboardList", "M8 4H4V22H20V4H16M8 2H16V6H8ZM8 11H16M8 15H16M8 19H12") }
    val Clock by lazy { make("Inori.Clock", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M12 6V12L16 15") }
    val Crown by lazy { make("Inori.Crown", "M4 17L2 6L8 10L12 3L16 10L22 6L20 17ZM5 21H19") }
    val Database by lazy { make("Inori.Database", "M21 6C21 11 3 11 3 6C3 1 21 1 21 6ZM3 6V18C3 23 21 23 21 18V6M3 12C3 17 21 17 21 12") }
    val download by lazy { make("Inori.Download", "M12 3V16M7 11L12 16L17 11M3 16V21H21V16") }
    val ExternalLink by lazy { make("Inori.ExternalLink", "M14 3H21V10M21 3L10 14M10 5H3V21H19V14") }
    /**
     * The upper lid's control point has y = -1, but the curve peaks at 0.25·12 + 0.5·(-1) +
     * 0.25·12 = 5.5, and the lower lid mirrors it at 18.5, so the eye shape stays well inside the
     * viewport.
     */
    val Eye by lazy { make("Inori.Eye", "M2 12Q12 -1 22 12Q12 25 2 12ZM15 12A3 3 0 1 1 9 12A3 3 0 1 1 15 12") }
    val EyeClosed by lazy { make("Inori.EyeClosed", "M3 8Q12 20 21 8M4 10L2 13M8 14L7 18M16 14L17 18M20 10L22 13") }
    val File by lazy { make("Inori.File", "M5 2H14L20 8V22H5ZM14 2V8H20") }
    val FileImage by lazy { make("Inori.FileImage", "M5 2H14L20 8V22H5ZM14 2V8H20M7 19L11 14L14 17L17 13L20 17M9 10H9.1") }
    val FileMusic by lazy { make("Inori.FileMusic", "M5 2H14L20 8V22H5ZM14 2V8H20M13 17V11L17 10M13 17C13 20 7 20 7 17C7 15 13 15 13 17") }
    val FileText by lazy { make("Inori.FileText", "M5 2H14L20 8V22H5ZM14 2V8H20M8 12H17M8 16H17M8 19H13") }
    val FileVideo by lazy { make("Inori.FileVideo", "M5 2H14L20 8V22H5ZM14 2V8H20M9 12L16 16L9 20Z") }
    val Gauge by lazy { make("Inori.Gauge", "M4 20A10 10 0 1 1 20 20ZM12 16L17 8M7 7L8 8M4 13H6M18 13H20") }
    val Gavel by lazy { make("Inori.Gavel", "M11 2L21 12L18 15L8 5ZM8 8L16 16M12 12L3 21M14 22H23") }
    /**
     * The cubic control points at x = -3 and x = 27 fall outside the viewport; only the curve's
     * own points, not its controls, are drawn, and the lobes are pulled wide by those controls.
     */
    val Heart by lazy { make("Inori.Heart", "M12 21L3 12C-3 4 6 -2 12 6C18 -2 27 4 21 12Z") }
    val IdCard by lazy { make("Inori.IdCard", "M3 5H21V20H3ZM9 10A2 2 0 1 1 5 10A2 2 0 1 1 9 10M5 17Q7 12 10 17M14 10H18M14 14H18") }
    val Inbox by lazy { make("Inori.Inbox", "M6 3H18L22 13V21H2V13ZM2 13H8L10 16H14L16 13H22") }
    val Info by lazy { make("Inori.Info", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M11 11H12V17M12 7H12.1") }
    val KeyRound by lazy { make("Inori.KeyRound", "M13 8A5 5 0 1 1 3 8A5 5 0 1 1 13 8M12 12L22 22M16 16L19 13M19 19L22 16") }
    val Link by lazy { make("Inori.Link", "M9 15L15 9M8 11L5 14Q1 18 5 21Q8 24 12 20L15 17M9 7L12 4Q16 0 19 3Q23 6 19 10L16 13") }
    /**
     * The arc runs from the top (12,3) to the left (3,12) with large-arc and sweep flags both 1,
     * so it covers three quarters of a radius-9 circle and leaves the top-left quarter open.
     */
    val Loader2 by lazy { make("Inori.Loader2", "M12 3A9 9 0 1 1 3 12") }
    val Mail by lazy { make("Inori.Mail", "M3 5H21V20H3ZM3 6L12 13L21 6") }
    val Menu by lazy { make("Inori.Menu", "M4 6H20M4 12H20M4 18H20") }
    val Monitor by lazy { make("Inori.Monitor", "M3 3H21V17H3ZM12 17V21M8 21H16") }
    val MonitorDown by lazy { make("Inori.MonitorDown", "M3 3H21V17H3ZM12 17V21M8 21H16M12 6V13M8 9L12 13L16 9") }
    /**
     * Same dot technique as MoreHoriz, turned vertical: three 1-unit segments on x = 12 that
     * render as round-capped pills.
     */
    val MoreVertical by lazy { make("Inori.MoreVertical", "M12 4V5M12 11V12M12 18V19") }
    val Network by lazy { make("Inori.Network", "M9 2H15V8H9ZM12 8V13M5 17V13H19V17M2 17H8V23H2ZM16 17H22V23H16Z") }
    val Package by lazy { make("Inori.Package", "M3 7L12 2L21 7V18L12 23L3 18ZM3 7L12 12L21 7M12 12V23M7 4L16 9V14") }
    val PanelRight by lazy { make("Inori.PanelRight", "M3 4H21V20H3ZM15 4V20") }
    val PanelRightClose by lazy { make("Inori.PanelRightClose", "M3 4H21V20H3ZM15 4V20M7 8L11 12L7 16") }
    val PictureInPicture2 by lazy { make("Inori.PictureInPicture2", "M10 20H3V4H21V10M12 12H23V22H12Z") }
    val play by lazy { make("Inori.Play", "M7 3L22 12L7 21Z") }
    /**
     * The outer arcs use control x = -3 and x = 27, but their midpoints reach only x = 0.25·4 +
     * 0.5·(-3) + 0.25·4 = 0.5 and 23.5, which the 0.9 half-stroke carries slightly past the
     * viewport edges.
     */
    val Radio by lazy { make("Inori.Radio", "M12 12H12.1M8 8Q4 12 8 16M16 8Q20 12 16 16M4 4Q-3 12 4 20M20 4Q27 12 20 20") }
    val RotateCcw by lazy { make("Inori.RotateCcw", "M3 10A9 9 0 1 1 5 18M3 3V10H10") }
    val Router by lazy { make("Inori.Router", "M4 13H20Q22 13 22 15V21H2V15Q2 13 4 13ZM6 17H6.1M10 17H10.1M17 13V7M12 6Q17 1 22 6M14 9Q17 6 20 9") }
    val SendToBack by lazy { make("Inori.SendToBack", "M2 2H16V8H8V16H2ZM8 8H22V22H8Z") }
    val Server by lazy { make("Inori.Server", "M3 3H21V10H3ZM3 14H21V21H3ZM6 6H6.1M6 17H6.1M10 6H17M10 17H17") }
    val SlidersHorizontal by lazy { make("Inori.SlidersHorizontal", "M3 6H8M12 6H21M3 18H14M18 18H21M8 3H12V9H8ZM14 15H18V21H14Z") }
    val Sparkles by lazy { make("Inori.Sparkles", "M10 3L12 9L18 11L12 13L10 19L8 13L2 11L8 9ZM20 2V7M18 4H23M20 16V22M17 19H23") }
    val Square by lazy { make("Inori.Square", "M4 4H20V20H4Z") }
    val Star by lazy { make("Inori.Star", "M12 2L15 8L22 9L17 14L18 22L12 18L6 22L7 14L2 9L9 8Z") }
    val Stethoscope by lazy { make("Inori.Stethoscope", "M3 3V10A5 5 0 0 0 13 10V3M3 3H5M11 3H13M8 15V17A6 6 0 0 0 20 17V13M22 10A2 2 0 1 1 18 10A2 2 0 1 1 22 10") }
    val Terminal by lazy { make("Inori.Terminal", "M2 4H22V20H2ZM6 8L10 12L6 16M13 16H18") }
    val Upload by lazy { make("Inori.Upload", "M12 17V3M7 8L12 3L17 8M3 16V21H21V16") }
    val UserCog by lazy { make("Inori.UserCog", "M12 6A4 4 0 1 1 4 6A4 4 0 1 1 12 6M2 21V18Q2 13 8 13M18 12V10M18 22V20M13 16H11M23 16H21M21 16A3 3 0 1 1 15 16A3 3 0 1 1 21 16M14 12L15 13M21 12L20 13M14 20L15 19M21 20L20 19") }
    val UserMinus by lazy { make("Inori.UserMinus", "M12 6A4 4 0 1 1 4 6A4 4 0 1 1 12 6M2 21V18Q2 13 8 13Q14 13 14 18V21M16 10H23") }
    val Wifi by lazy { make("Inori.Wifi", "M2 7Q12 -1 22 7M5 11Q12 5 19 11M8 15Q12 12 16 15M12 20H12.1") }
    val XCircle by lazy { make("Inori.XCircle", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M8 8L16 16M16 8L8 16") }
    val ZoomIn by lazy { make("Inori.ZoomIn", "M17 10A7 7 0 1 1 3 10A7 7 0 1 1 17 10M15 15L22 22M6 10H14M10 6V14") }
    val ZoomOut by lazy { make("Inori.ZoomOut", "M17 10A7 7 0 1 1 3 10A7 7 0 1 1 17 10M15 15L22 22M6 10H14") }
    /**
     * Path data is identical to AlertCircle, but because each property has its own lazy, the
     * string is parsed separately and the two produce distinct ImageVector instances with
     * different names.
     */
    val AlertCircleIcon by lazy { make("Inori.AlertCircleIcon", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M12 7V12M12 16H12.1") }
    val CheckCircle2 by lazy { make("Inori.CheckCircle2", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M7 12L11 16L18 8") }
    /**
     * Shares its path string with reply; as with the other repeated strings in this block,
     * equality of shape does not mean the same object is returned.
     */
    val CornerUpLeft by lazy { make("Inori.CornerUpLeft", "M9 5L3 11L9 17M3 11H13Q21 11 21 20") }
    val LockKeyhole by lazy { make("Inori.LockKeyhole", "M7 10V7A5 5 0 0 1 17 7V10M5 10H19V21H5ZM12 14V17") }
    val MessageCircleMore by lazy { make("Inori.MessageCircleMore", "M7 4H17Q21 4 21 8V15Q21 19 17 19H9L4 22V18Q2 17 2 14V8Q2 4 7 4ZM7 10H16M7 14H13") }
    val MessageCircleWarning by lazy { make("Inori.MessageCircleWarning", "M7 4H17Q21 4 21 8V15Q21 19 17 19H9L4 22V18Q2 17 2 14V8Q2 4 7 4ZM7 10H16M7 14H13") }
    val MessageSquareText by lazy { make("Inori.MessageSquareText", "M7 4H17Q21 4 21 8V15Q21 19 17 19H9L4 22V18Q2 17 2 14V8Q2 4 7 4ZM7 10H16M7 14H13") }
    val Mic2 by lazy { make("Inori.Mic2", "M9 5A3 3 0 0 1 15 5V11A3 3 0 0 1 9 11ZM5 10V11A7 7 0 0 0 19 11V10M12 18V21M8 21H16") }
    val HeadphoneOff by lazy { make("Inori.HeadphoneOff", "M3 14V11A9 9 0 0 1 21 11V14M3 13H7V20H5Q3 20 3 18ZM21 13H17V20H19Q21 20 21 18ZM3 3L21 21") }
    /**
     * The "off" variants append M3 3L21 21 to the base drawing, so the slash is simply stroked on
     * top; nothing underneath is erased, and the slash crosses whatever lines lie on that
     * diagonal.
     */
    val MonitorOff by lazy { make("Inori.MonitorOff", "M3 3H21V17H3ZM12 17V21M8 21H16M3 3L21 21") }
    val PinOff by lazy { make("Inori.PinOff", "M8 3H16L15 8L19 12V14H5V12L9 8ZM12 14V22M3 3L21 21") }
    val WifiOff by lazy { make("Inori.WifiOff", "M2 7Q12 -1 22 7M5 11Q12 5 19 11M8 15Q12 12 16 15M12 20H12.1M3 3L21 21") }
    /**
     * The bare two-arc circle used inside many other icons, here on its own with no inner marks.
     */
    val CircleIcon by lazy { make("Inori.CircleIcon", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12") }
    val HelpCircle by lazy { make("Inori.HelpCircle", "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12M9 8C9 4 17 5 15 9L12 12V13M12 17H12.1") }
    val ChevronUp by lazy { make("Inori.ChevronUp", "M6 15L12 9L18 15") }
    val ChevronsLeft by lazy { make("Inori.ChevronsLeft", "M11 5L4 12L11 19M20 5L13 12L20 19") }
    val ChevronsRight by lazy { make("Inori.ChevronsRight", "M4 5L11 12L4 19M13 5L20 12L13 19") }
    /**
     * A single horizontal 14-unit stroke placed low at y = 17 rather than centred.
     */
    val WindowMinimize by lazy { make("Inori.WindowMinimize", "M5 17H19") }
    val WindowMaximize by lazy { make("Inori.WindowMaximize", "M5 5H19V19H5Z") }
    val CheckIcon by lazy { make("Inori.CheckIcon", "M4 12L9 17L20 6") }
    val ChevronDownIcon by lazy { make("Inori.ChevronDownIcon", "M6 9L12 15L18 9") }
    val ChevronUpIcon by lazy { make("Inori.ChevronUpIcon", "M6 15L12 9L18 15") }
    val ChevronLeftIcon by lazy { make("Inori.ChevronLeftIcon", "M14 5L7 12L14 19") }
    val ChevronRightIcon by lazy { make("Inori.ChevronRightIcon", "M10 5L17 12L10 19") }
    val CalendarIcon by lazy { make("Inori.CalendarIcon", "M5 4H19Q21 4 21 6V20H3V6Q3 4 5 4ZM3 9H21M7 2V6M17 2V6M7 13H10M14 13H17M7 17H10") }
    /**
     * Base mic path plus the shared diagonal slash from (3,3) to (21,21).
     */
    val micOff by lazy { make("Inori.MicOff", "M9 5A3 3 0 0 1 15 5V11A3 3 0 0 1 9 11ZM5 10V11A7 7 0 0 0 19 11V10M12 18V21M8 21H16M3 3L21 21") }
    val VideocamOff by lazy { make("Inori.VideocamOff", "M4 6H14Q16 6 16 8V16Q16 18 14 18H4Q2 18 2 16V8Q2 6 4 6ZM16 10L22 7V17L16 14M3 3L21 21") }
    val volumeOff by lazy { make("Inori.VolumeOff", "M3 9H7L12 5V19L7 15H3ZM16 8Q20 12 16 16M19 5Q25 12 19 19M3 3L21 21") }
    val StopScreenShare by lazy { make("Inori.StopScreenShare", "M4 3H20Q22 3 22 5V15Q22 17 20 17H4Q2 17 2 15V5Q2 3 4 3ZM12 17V21M8 21H16M8 10L12 6L16 10M12 6V13M3 3L21 21") }
    val cloudOff by lazy { make("Inori.CloudOff", "M7 18H18A4 4 0 0 0 18 10A7 7 0 0 0 5 8A5 5 0 0 0 7 18ZM3 3L21 21") }

    // Plain solid shapes for the icons that have no drawing yet.
    val Bell by lazy { make("Inori.Bell", "M12 3A8 8 0 1 1 11.99 3Z", solid = true) }
    /**
     * With solid = true the shape is both filled and stroked, so the fill is widened by half the
     * stroke: this rectangle's ink spans x 2.1 to 21.9 and y 5.1 to 18.9, with round joins
     * softening the corners.
     */
    val badge by lazy { make("Inori.badge", "M3 6H21V18H3Z", solid = true) }
    val image by lazy { make("Inori.image", "M5 5H19V19H5Z", solid = true) }
    /**
     * A closed triangle from the top edge to (12,22); with fill and round-joined stroke, the point
     * at the bottom is blunted rather than sharp.
     */
    val shield by lazy { make("Inori.shield", "M4 3H20L12 22Z", solid = true) }
    val flag by lazy { make("Inori.flag", "M5 3H20L15 8L20 13H5Z", solid = true) }
    /**
     * A diamond whose vertices sit 10 units from the centre (12,12); the stroke pushes the tips to
     * 0.9 beyond the vertices, for example y from 1.1 to 22.9.
     */
    val history by lazy { make("Inori.history", "M12 2L22 12L12 22L2 12Z", solid = true) }

    /**
     * The builder gets a default size of 24 dp square and a 24 by 24 viewport, so path units equal
     * dp at the default size; at another size, coordinates and stroke width scale together, for
     * example at 48 dp the 1.8 stroke draws 3.6 dp wide. fill is null for outline icons, so closed
     * subpaths stay hollow. Both paints are fixed black and there is no colour parameter, so any
     * other colour must come from tinting wherever the vector is drawn. The whole path string
     * becomes one path, meaning every subpath shares a single stroke style.
     */
    private fun make(name: String, data: String, solid: Boolean = false): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = PathParser().parsePathString(data).toNodes(),
            fill = if (solid) SolidColor(Color.Black) else null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
}
