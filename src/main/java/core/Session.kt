package core

import activity.DrawReporter

/** An app session; its fully drawn report goes through [dispatcher] (TaskRunner tag 5). */
class Session(@JvmField val dispatcher: DrawReporter)
