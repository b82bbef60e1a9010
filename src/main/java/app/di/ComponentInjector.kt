/*
 * Dagger injector for AppScreen, whose builder takes the instance through seedInstance before
 * build.
 */
package app.di

import app.styleable.AppScreen
import dagger.android.AndroidInjector

interface ComponentInjector : AndroidInjector<AppScreen> {

  interface Builder {

    fun seedInstance(instance: AppScreen): Builder

    fun build(): ComponentInjector
  }

}
