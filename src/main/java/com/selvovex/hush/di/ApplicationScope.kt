package com.selvovex.hush.di

import javax.inject.Qualifier

/** Qualifier for application-wide bindings. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ApplicationScope
