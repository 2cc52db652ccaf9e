// Shows the live log and the notifications of /v1/app/logs, and tells the program when the window is left.
const log = document.getElementById("log");
const notifications = document.getElementById("notifications");
const stream = new EventSource("/v1/app/logs");

stream.onmessage = (event) => log.append(event.data + "\n");
stream.addEventListener("notification", (event) => {
    const notification = JSON.parse(event.data);
    const item = document.createElement("li");
    item.textContent = `${notification.title}: ${notification.body}`;
    notifications.append(item);
});
window.addEventListener("pagehide", () => navigator.sendBeacon("/v1/app/close"));
