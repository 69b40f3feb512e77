// Stand-in for firebase-components' com.google.firebase.events.Publisher (not served here): the
// type under which the component runtime's event bus is registered. No member is called.
package com.google.firebase.events;

public interface Publisher {
}
