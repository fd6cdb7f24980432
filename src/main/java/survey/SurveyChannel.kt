package survey

import io.flutter.plugin.common.MethodChannel

/** The method channel that shows surveys in Dart (DispatchTask tag 26). */
class SurveyChannel(@JvmField val channel: MethodChannel)
